/*
 * Stand-in pentru driverul JDBC Oracle si pentru serverul Oracle, care nu pot fi avute aici.
 * Baza de date este fisierul text din URL-ul "jdbc:oracle:thin:@<fisier>":
 *   prima linie, contul acceptat: user,parola
 *   fiecare linie urmatoare, o declaratie de validat: xmlFile,tipDeclaratie,an,luna,tipPerioada,optiuni
 * Raspunde doar membrilor apelati de program; dec_serv.get_declaratie scoate prima declaratie din fisier.
 */
package oracle.jdbc;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

    private static final String PREFIX="jdbc:oracle:thin:@";

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch(SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if ( !acceptsURL(url) )
            return null;
        // The text after the prefix is taken as a local file path, whereas the real Oracle thin
        // driver reads host, port and service from it and opens a network session to a server.
        final File db=new File(url.substring(PREFIX.length()));
        List<String> lines=read(db);
        if ( lines.isEmpty() || !lines.get(0).equals(info.getProperty("user")+","+info.getProperty("password")) )
            throw new SQLException("utilizator sau parola invalida");
        // This connection answers only prepareCall for dec_serv.get_declaratie, plus setAutoCommit
        // and close, which do nothing. Every other method throws SQLFeatureNotSupportedException,
        // unlike a real Oracle connection, which implements the whole JDBC Connection interface.
        return (Connection)proxy(Connection.class, (p, m, a) -> {
            if ( m.getName().equals("prepareCall") && ((String)a[0]).contains("dec_serv.get_declaratie") )
                return getDeclaratie(db);
            if ( m.getName().equals("setAutoCommit") || m.getName().equals("close") )
                return null;
            throw new SQLFeatureNotSupportedException(m.getName());
        });
    }

    //apelul dec_serv.get_declaratie; parametrii 1..6 ca in DECConnection.getDeclaratie
    private static Object getDeclaratie(File db) {
        final Object[] out=new Object[7];
        return proxy(CallableStatement.class, (p, m, a) -> {
            switch ( m.getName() ) {
            case "registerOutParameter":
            case "setInt":
                return null;
            case "execute":
                execute(db, out);
                return false;
            case "getString":
                return out[(Integer)a[0]];
            case "getInt":
                return out[(Integer)a[0]] == null ? 0 : out[(Integer)a[0]];
            }
            throw new SQLFeatureNotSupportedException(m.getName());
        });
    }

    private static void execute(File db, Object[] out) throws SQLException {
        List<String> lines=read(db);
        Arrays.fill(out, null);
        if ( lines.size() < 2 ) {
            out[1]="nu mai sunt declaratii de validat";
            out[2]=-1;
            return;
        }
        String line=lines.remove(1);
        try {
            Files.write(db.toPath(), lines);
        } catch(IOException ex) {
            throw new SQLException("nu pot scrie baza de date "+db+": "+ex);
        }
        String[] f=line.split(",");
        try {
            if ( f.length != 6 )
                throw new IllegalArgumentException();
            out[4]=Integer.valueOf(f[2].trim());
            out[5]=Integer.valueOf(f[3].trim());
            out[2]=Integer.valueOf(f[5].trim());
        } catch(IllegalArgumentException ex) {
            out[1]="linie eronata in baza de date: "+line;
            out[2]=-4;
            return;
        }
        out[1]=f[0].trim();
        out[3]=f[1].trim();
        out[6]=f[4].trim();
    }

    private static List<String> read(File db) throws SQLException {
        try {
            return Files.readAllLines(db.toPath());
        } catch(IOException ex) {
            throw new SQLException("nu pot citi baza de date "+db+": "+ex);
        }
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
