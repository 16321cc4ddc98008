/*
 * Opens JDBC connections described by configuration entries and runs a stored function that hands
 * out pending work items. connectDB reads a "user,password,hosts" entry from Params and turns the
 * password into plain form through getRealPwd. It then picks one host by agent id and connects.
 * The first successful call becomes the primary connection, with the prepared call that
 * getDeclaratie uses; any later call fills the static secondary connection. When the entry held a
 * plain password, it is written back in encrypted form. getRealPwd shares one static Cipher and
 * reinitialises it on every call.
 */
package validator;

import dec.LogTrace;
import dec.Params;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DECConnection {
    
    /**
     * Primary connection, with autocommit off; it is set only by the first successful connectDB on
     * this instance.
     */
    private Connection _connection;
    /**
     * Prepared on _connection during the first successful connectDB, so getDeclaratie needs that
     * call to have succeeded first.
     */
    private CallableStatement cstmtDeclaratie;
    /**
     * Static, so getConnection2 can reach it without the instance; each successful connectDB after
     * the first overwrites it.
     */
    private static Connection _connection2=null;
    /**
     * Created lazily once and shared by every getRealPwd call; each use calls init first, which
     * sets both the mode and the key.
     */
    private static Cipher _cipher=null;
    /**
     * Stays false until a primary connection is stored, and decides whether a new connection
     * becomes primary or secondary.
     */
    private boolean _secondBD=false;
    
    /** Creates a new instance of DECConnection */
    public DECConnection() {
    }
    
    public String connectDB(String param, int agentId) {
        // Null driver and prefix make the full overload fall back to its default driver class and
        // URL prefix.
        return connectDB(param, agentId, null, null);
    }
    
    /**
     * Returns null on success, otherwise a message describing the failure; all exceptions are
     * caught and turned into that message.
     */
    public String connectDB(String param, int agentId, String driverClass, String connectionPrefix) {
        String user, pwd, text, connection;
        Connection con;
        String[] parts, encPwd;
        String jar=null;
        File jarFile=null;
        URLClassLoader ld=null;
        
        text=Params.getProperty(param);
        user=null;
        pwd=null; connection=null;
        con=null;
        encPwd=null;
        
        // A missing or empty entry is reported without touching the database.
        if ( text==null || text.equals("") )
            return "conexiune: "+param+" nedefinita in fisierul de configurare";
        try {
            if ( driverClass != null && !driverClass.equals("") ) {
                // The driver argument is either "class" or "class|jar"; more than two parts is
                // rejected.
                parts=driverClass.split("\\|");
                if ( parts.length > 2 )
                    return "parametru bdDriverClass2: '"+driverClass+"' eronat; are forma: 'clasaDriver' sau 'clasaDriver|jarDriver'";
                driverClass = parts[0];
                if ( parts.length == 2 ) {
                    try {
                        // The jar path is resolved through Params and must name an existing file.
                        jar = Params.getCanonicalPath(parts[1]);
                        jarFile = new File(jar);
                        if ( !jarFile.isFile() )
                            return "fisier jar driver negasit ("+parts[1]+"): "+jar;
                        // A loader is created only in the jar form; a non-null ld switches both
                        // the class loading and the connect path below.
                        ld = new URLClassLoader(new URL[]{jarFile.toURI().toURL()});
                    } catch (Throwable ex) {
                        return "eroare includere jar driver '"+jar+"' in classPath: "+ ex.toString();
                    }
                }
            } else
                driverClass="oracle.jdbc.OracleDriver";
            
            // The entry must split into exactly three comma-separated fields, so neither the
            // password nor the host list can contain a comma.
            parts=text.split(",");
            if ( parts.length != 3 )
                return "Sir conectare la BD ("+param+") eronat in fisier configurare: '"+text;
            user=parts[0];
            pwd=parts[1];
            connection=parts[2];
            // encPwd[0] receives the plain password and encPwd[1] the encrypted form; a null
            // encPwd[0] means getRealPwd failed and encPwd[1] holds its error text.
            encPwd=getRealPwd(user, pwd);
            if ( encPwd[0]==null )
                return "eroare decriptare parola pt. conectare la BD: "+param;
            
            // Loading with initialization runs the driver's static setup; in the jar form the
            // class comes from ld.
            Class drv = ( ld == null ) ? Class.forName(driverClass) : Class.forName(driverClass, true, ld);
            text=parts[2];
            parts=text.split("\\|");
            // Hosts are separated by '|' and the agent id picks one of them, which spreads agents
            // over the hosts: with "h1|h2|h3" and agent 4, 4 % 3 = 1 selects "h2".
            text=parts[agentId % parts.length];
            if ( connectionPrefix==null || connectionPrefix.equals("") )
                connectionPrefix = "jdbc:oracle:thin:@";
            if ( ld == null )
                con=DriverManager.getConnection(connectionPrefix+text, user, encPwd[0]);
            else {
                //DriverManager nu accepta driverul din jar: conectare direct prin el
                Properties info=new Properties();
                info.setProperty("user", user);
                info.setProperty("password", encPwd[0]);
                con=((Driver)drv.newInstance()).connect(connectionPrefix+text, info);
            }
            // Autocommit is turned off on every connection made here, so committing is up to
            // whoever uses the connection.
            con.setAutoCommit(false);
            if ( !_secondBD ) {
                _connection = con;
                // The first placeholder is the function result and the other five are its
                // arguments; getDeclaratie registers them on each call.
                cstmtDeclaratie = _connection.prepareCall("{? = call dec_serv.get_declaratie(?, ?, ?, ?, ?)}");
                _secondBD=true;
            } else
                _connection2=con;
        } catch(Throwable ex) {
            LogTrace.logError(2, ex);
            return "Eroare conectare la BD: "+ex.toString();
        }
        //memorare eventuala a parolei in forma criptata in fisierul de configurare
        if ( pwd.equals(encPwd[0]) ) {
            connection=user+","+encPwd[1]+","+connection;
            Params.setProperty(param, connection);
            Params.save();
        } 
        return null;
    }
    
    public String close() {
        try {
            // Closes only the primary connection; returns null or the exception text.
            if ( _connection != null )
                _connection.close();
            return null;
        } catch(SQLException ex) {
            return ex.toString();
        }
    }
    
    public String close2() {
        try {
            // Closes the static secondary connection, whichever instance created it.
            if ( _connection2 != null )
                _connection2.close();
            return null;
        } catch(SQLException ex) {
            return ex.toString();
        }
    }
    
    public Object[] getDeclaratie(int agentId) {
        // Returns six elements in this order: result string, integer code, type string, two
        // integers and a period string. Validator reads a negative code as "no work" or as an
        // error, and otherwise uses the first element as a file name.
        String rez=null, tip_per=null, tip_dec=null;
        int an=0, luna=0, err=0;
        
        try {
            cstmtDeclaratie.registerOutParameter(1, Types.VARCHAR);
            cstmtDeclaratie.registerOutParameter(2, Types.INTEGER);
            cstmtDeclaratie.registerOutParameter(3, Types.VARCHAR);
            cstmtDeclaratie.registerOutParameter(4, Types.INTEGER);
            cstmtDeclaratie.registerOutParameter(5, Types.INTEGER);
            cstmtDeclaratie.registerOutParameter(6, Types.VARCHAR);
            
            // Parameter 2 is both an input (the agent id) and an output (the code read back
            // below).
            cstmtDeclaratie.setInt(2, agentId);
            cstmtDeclaratie.execute();
            rez=cstmtDeclaratie.getString(1);
            err=cstmtDeclaratie.getInt(2);
            tip_dec=cstmtDeclaratie.getString(3);
            an=cstmtDeclaratie.getInt(4);
            luna=cstmtDeclaratie.getInt(5);
            tip_per=cstmtDeclaratie.getString(6);
        } catch (SQLException ex) {
            // On SQLException the code is -3 and the first element carries the exception text, so
            // callers can log it like any other negative result.
            return new Object[] {ex.toString(), new Integer(-3), null, new Integer(0), new Integer(0), null};
        }
        return new Object[] {rez, new Integer(err), tip_dec, new Integer(an), new Integer(luna), tip_per};
    }
    
    public Connection getConnection() {
        return _connection;
    }
    
    public static Connection getConnection2() {
        // Returns null until a second connectDB call has succeeded on some instance.
        return _connection2;
    }
    
    /**
     * decripteaza parola daca e criptata sau o cripteaza pe cea ne-criptata
     * @return _rez[2] in obiectul _rez[0] returneaza parola simpla si _rez[1]  parola criptata
     */
    private static String[] getRealPwd(String user, String pwd) {
        // rez[0] receives the plain password, or null on failure; rez[1] receives the encrypted
        // form, or the error text when rez[0] is null.
        String[] rez=new String[2];
        
        // A blank user or password cannot form a key, so it is rejected before any cipher work.
        if ( user==null || user.trim().equals("") || pwd==null || pwd.trim().equals("") ) {
            rez[0]=null;
            rez[1]="user sau parola nuli";
            return rez;
        }
        
        // The key is the lowercased user repeated with "_" until it has at least 16 chars, cut to
        // 16 bytes for a 128-bit AES key. For example, "scott" gives "scott_scott_scott_", which
        // is cut to "scott_scott_scot". Lowercasing keeps the key the same whatever case the
        // configuration uses.
        user=user.toLowerCase();
        StringBuffer bf=new StringBuffer(50);
        do {
            bf.append(user).append("_");
        } while ( bf.length() < 16 );
        byte[] keyBytes = bf.toString().substring(0,16).getBytes();
        SecretKeySpec key=null;
        
        byte[] cipherText = null;
        BigInteger bg=null;
        String text=null;
        
        try {
            if ( _cipher==null )
                _cipher = Cipher.getInstance("AES");
            key = new SecretKeySpec(keyBytes, "AES");
            _cipher.init(Cipher.DECRYPT_MODE, key);
        } catch(Throwable ex) {
            rez[0]=null;
            rez[1]="esec pregatire decriptare: "+ex.toString();
            return rez;
        }
        
        //mai intai se incearca decriptarea parolei primite
        try {
            // Encrypted values are the ciphertext read as a signed integer and written in base 36,
            // with a leading "_" standing for the minus sign; it is turned back into '-' so
            // BigInteger can parse it.
            if ( pwd.startsWith("_") )
                text="-"+pwd.substring(1);
            else
                text=pwd;
            bg=new BigInteger(text, 36);
            //toByteArray pierde octetii de semn din fata: se refac pana la multiplu de 16
            byte[] bytes=bg.toByteArray(), block=new byte[(bytes.length+15)/16*16];
            Arrays.fill(block, (byte)(bg.signum() < 0 ? -1 : 0));
            System.arraycopy(bytes, 0, block, block.length-bytes.length, bytes.length);
            // Any parse or decrypt failure lands in the empty catch below, and the value is then
            // treated as a plain password.
            text=new String(_cipher.doFinal(block));
            // The value is accepted only if the decrypted text starts with "___", ends with the
            // lowercased user, and is longer than the user plus 7 (3 prefix chars and two pairs of
            // digits), which leaves at least one password char. Example: "___42secret42scott"
            // loses five chars to become "secret42scott", and dropping 2 + 5 trailing chars gives
            // "secret".
            if ( text.startsWith("___") && text.endsWith(user) && text.length() > user.length()+3+2+2 ) {
                text=text.substring(5);
                rez[0]=text.substring(0,text.length()-user.length()-2);
                rez[1]=pwd;
                return rez;
            }
        } catch(Throwable e) {}
        
        //parola este in clar? Cripteaz-o
        rez[0]=pwd;
        try {
            _cipher.init(Cipher.ENCRYPT_MODE, key);
            //textul de criptat: "___" + 2 cifre variabile + parola + aceleasi 2 cifre + user
            //prefixul "___" deosebeste o parola in clar de una criptata
            text=Long.toString(System.currentTimeMillis());
            // The last two digits of the current millisecond count vary the plaintext, so
            // encrypting the same password twice usually gives different results.
            text=text.substring(text.length()-2);
            text="___"+text+pwd+text+user;
            cipherText = _cipher.doFinal(text.getBytes());
            // BigInteger reads the ciphertext as two's complement; a negative value is stored as
            // its magnitude prefixed with "_", which the decrypt path maps back to a minus sign.
            bg=new BigInteger(cipherText);
            if ( bg.signum() < 0 ) {
                bg=bg.negate();
                text="_"+bg.toString(36);
            } else
                text=bg.toString(36);
        } catch(Throwable e) {
            // A null rez[0] makes connectDB report a password error instead of connecting.
            rez[0]=null;
            rez[1]="esec incriptare parola: "+e.toString();
            return rez;
        }
        rez[1]=text;
        return rez;
        
    }
    
}
