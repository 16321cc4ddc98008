/*
 * Loads validation classes for each document type from jars on demand, caches them and runs them,
 * either as a polling daemon fed from the database or once from the command line. The constructor
 * calls findPaths, which locates the lib and root directories relative to where this class was
 * loaded. prepareDoc resolves a type name to a cached or newly loaded Validation and hands it the
 * primary DB connection when one exists; every parseDocument overload, getOptions, useOptions and
 * getLastVersion go through it. The cache, the current validation, the connection and the paths
 * are static and shared by all instances.
 */
package validator;

import dec.Info;
import dec.LogTrace;
import dec.Options;
import dec.Params;
import dec.Validation;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Validator {

    /**
     * Cache keyed by type name; entries are only ever added, so one instance per type is reused
     * for the life of the process.
     */
    private static Map<String, Validation> _validators=new HashMap();
    /**
     * Set by each prepareDoc call and used immediately after it; being static, it is shared by all
     * instances.
     */
    private static Validation _crtValidation=null;
    /**
     * Set only by the daemon branch of main; while it is null, loaded validators receive no DB
     * connection.
     */
    static DECConnection _con=null;
    /**
     * Info from the last successful parse on this instance; it stays unchanged when a parse fails.
     */
    Info _info=null;
    /**
     * Both are null when findPaths fails, and prepareDoc then returns -9.
     */
    private static String _rootPath=null, _libPath=null;

    /** Creates a new instance of Validator */
    public Validator() {
        // Each construction recomputes the shared static paths.
        findPaths(0);
    }

    //cauta clasa cu logica de validare
    private int prepareDoc(String decName) {
        // Returns 1 for a cached validator and 0 for a newly loaded one. Negative values are
        // errors: -9 no paths, -8 jar missing, -6 class not found, -7 cannot instantiate, -5
        // anything else, including a class that is not a Validation. Callers treat any negative
        // value as failure.
        try {
            //cauta in memorie logica de validare
            _crtValidation=_validators.get(decName);
            if ( _crtValidation != null )
                return 1;

            if ( _libPath == null || _rootPath == null ) {
                logError(-9, "cale lib nedeterminata");
                return -9;
            }
            //nu e in memorie, incarca jar
            String jarName=_libPath+decName+"Validator.jar";
            File jar=new File(jarName);
            if ( !jar.exists() ) {
                jarName=_rootPath+decName+"Validator.jar";
                jar=new File(jarName);
                if ( !jar.exists() ) {
                    logError(-8, "nu gasesc "+jarName);
                    return -8;
                }
            }
            // Each jar gets its own class loader, created once per type because the result is
            // cached.
            URLClassLoader clsLoader=new URLClassLoader(new URL[] {jar.toURI().toURL()});
            // The class name is the lowercased type plus "validator.Validator"; for example,
            // "D100" gives "d100validator.Validator".
            String clsName=decName.toLowerCase()+"validator.Validator";
            _crtValidation=(Validation)Class.forName(clsName, true, clsLoader).newInstance();
            // The connection is handed over only at load time; the cached instance keeps whatever
            // it received then.
            if ( _con != null )
                _crtValidation.setDbConnection(_con.getConnection());
            // Only successful loads are cached, so a failed type is tried again on the next call.
            _validators.put(decName, _crtValidation);
        } catch (ClassNotFoundException ex) {
            logError(-6, ex);
            return -6;
        } catch (InstantiationException ex) {
            logError(-7, ex);
            return -7;
        } catch (IllegalAccessException ex) {
            logError(-7, ex);
            return -7;
        } catch (Throwable ex) {
            logError(-5, ex);
            return -5;
        }
        return 0;
    }

    /**
     * Overload for year, month and period type, used by the daemon. It returns prepareDoc's
     * negative code, -5 if the validator throws, or otherwise the validator's own result.
     */
    public int parseDocument(String decName, String xmlFile, String errFile, int an, int luna, String tipPerioada) {
        int ret=0;

        try {
            int crt=prepareDoc(decName);
            if ( crt < 0 )
                return crt;
            ret=_crtValidation.parseDocument(xmlFile, errFile, an, luna, tipPerioada);
            _info=_crtValidation.getInfo();
        } catch(Throwable ex) {
            logError(-5, ex);
            return -5;
        }
        return ret;
    }

    /**
     * Overload taking a version string, used in standalone mode for versions starting with "J".
     */
    public int parseDocument(String decName, String xmlFile, String errFile, String version) {
        int ret=0;

        try {
            int crt=prepareDoc(decName);
            if ( crt < 0 )
                return crt;
            ret=_crtValidation.parseDocument(xmlFile, errFile, version);
            _info=_crtValidation.getInfo();
        } catch(Throwable ex) {
            logError(-5, ex);
            return -5;
        }
        return ret;
    }

    /**
     * Overload with no period or version, used in standalone mode for "X".
     */
    public int parseDocument(String decName, String xmlFile, String errFile) {
        int ret=0;

        try {
            int crt=prepareDoc(decName);
            if ( crt < 0 )
                return crt;
            ret=_crtValidation.parseDocument(xmlFile, errFile);
            _info=_crtValidation.getInfo();
        } catch(Throwable ex) {
            logError(-5, ex);
            return -5;
        }
        return ret;
    }

    public Info getInfo() {
        return _info;
    }

    public Options[] getOptions(String decName) {
        try {
            // Returns null both when loading fails and when the validator throws.
            if ( prepareDoc(decName) < 0 )
                return null;
            return _crtValidation.getOptions();
        } catch(Throwable ex) {
            logError(0, ex);
            return null;
        }
    }

    public void useOptions(String decName, long option) {
        try {
            // A load failure is ignored silently here; prepareDoc has already logged it.
            if ( prepareDoc(decName) < 0 )
                return;
            _crtValidation.useOptions(option);
        } catch(Throwable ex) {
            logError(0, ex);
        }
    }

    public String getLastVersion(String decName) {
        try {
            if ( prepareDoc(decName) < 0 )
                return null;
            return _crtValidation.getLastVersion();
        } catch(Throwable ex) {
            logError(0, ex);
            return null;
        }
    }

    private static void findPaths(int level) {
        String par;
        int len=0;

        try {
            // This is the location this class was loaded from: a jar file or a class directory.
            URL url = Validator.class.getProtectionDomain().getCodeSource().getLocation();
            try {
                // Level 0 uses the decoded URI path; the retry at level 1 uses the raw URL path.
                if ( level == 0 )
                    par =url.toURI().getPath();
                else
                    par =url.getPath();
            } catch(Throwable ex) {
                par=url.getPath();
            }
            // Finding "Validator.jar" in the path means the code runs from a jar, and the index
            // marks where its directory ends. For example, "/opt/app/Validator.jar" gives a root
            // of "/opt/app/" and a lib of "/opt/app/lib/" if that directory exists, otherwise the
            // root itself.
            len=par.indexOf("Validator.jar");
            if ( len < 0 ) {
                //incearca cu lib
                File lib=new File("lib");
                if ( lib.isDirectory() ) {
                    _libPath=padPath(lib.getCanonicalPath());
                    _rootPath=_libPath;
                    return;
                }
            } else {
                //ruleaza de pe JAR. se cauta relativ fata de cale rulare JAR pozitia
                //unde se afla validatoarele JAR
                _rootPath=padPath(par.substring(0, len));
                if ( (new File(_rootPath)).isDirectory() ) {
                    _libPath=padPath(_rootPath+"lib");
                    if ( (new File(_libPath)).isDirectory() )
                        return; //validatoarele se afla intr-un sub-director de tip librarie
                    //validatoarele se afla in acelasi director cu JAR-ul
                    _libPath=_rootPath;
                    return;
                }
                //incearca si cu calea din URL, nedecodata
                if ( level == 0 ) {
                    findPaths(level+1);
                    return;
                }
            }
        } catch (Throwable ex) {}
        // Reached whenever no branch above returned, including after any exception, so both paths
        // end up null.
        _rootPath=null; _libPath=null;
    }

    private static String padPath(String path) {
        // Appends the platform separator unless the path already ends with '/' or '\'.
        if ( !path.endsWith("/") && !path.endsWith("\\") )
            return path+File.separator;
        return path;
    }

    public static void main(String[] args)
    {
        // Daemon form: args[0] is the configuration file and args[1] is the agent id.
        if ( args.length == 2 ) {
            //apel in varianta daemon
            int agentId=0, continuumPrim=-1, continuumUltim=-1, continuumAstept=500;
            // By default an idle agent waits 500 ms per poll and logs progress every 120 polls,
            // about once a minute; crtDay records the weekday at startup.
            int continuumCicli=120, cntCicli=0, cnt, cntLast=0, crtDay=(new Date()).getDay(), mode;
            String xmlPath, logFile, traceFile, connection, err=null, message=null;
            String[] parts;
            boolean flush;
            Date sd=new Date(), ed;
            Validator superValidator=null;
            SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Object[] oRez;
            int ret=0, minTraceLevel;
            String errFile="";

            dateFormat.setLenient(false);
            try {
                agentId=Integer.parseInt(args[1]);
            } catch(Throwable e) {
                System.out.println("parametru agent_id eronat");
                return;
            }
            //citire fisier de initializare
            Params.init(args[0]);
            try {
                //parametrul "continuum" (prim:ultim:astept:cicli) da agentii care asteapta in bucla
                //cand nu exista declaratie de procesat
                connection=Params.getProperty("continuum");
                if ( connection != null ) {
                    try {
                        // Examples: "2" gives range 2..2 with 500 ms and 120 cycles; "2:5:250"
                        // gives 2..5 with 250 ms and 60000/250 = 240 cycles; a fourth field sets
                        // the cycles directly. A non-numeric field, or a zero wait (the division
                        // throws), resets the range to -1..-1.
                        parts=connection.split(":");
                        continuumPrim=Integer.parseInt(parts[0]);
                        if ( parts.length <= 1 ) {
                            continuumUltim=continuumPrim;
                            continuumAstept=500;
                            continuumCicli=60000/continuumAstept;
                        }
                        else {
                            continuumUltim=Integer.parseInt(parts[1]);
                            if ( parts.length <= 2 ) {
                                continuumAstept=500;
                                continuumCicli=60000/continuumAstept;
                            } else {
                                continuumAstept=Integer.parseInt(parts[2]);
                                if ( parts.length <= 3 )
                                    continuumCicli=60000/continuumAstept;
                                else
                                    continuumCicli=Integer.parseInt(parts[3]);
                            }
                        }
                    } catch(Throwable ex) {
                        continuumPrim=-1;
                        continuumUltim=-1;
                    }
                }

                connection=trimNull(Params.getProperty("connection"));
                xmlPath=trimNull(Params.getPath("xmlPath"));
                logFile=trimNull(Params.getPath("logFile"));
                traceFile=Params.getProperty("flush");
                // Flushing is enabled only by the value "Y" after trimming.
                if ( traceFile != null && traceFile.trim().equals("Y") )
                    flush=true;
                else
                    flush=false;
                // A missing or unparsable value gives trace level 0.
                traceFile=trimNull(Params.getProperty("minTraceLevel"));
                if ( traceFile != null && !traceFile.equals("") ) {
                    try {
                        minTraceLevel=Integer.parseInt(traceFile);
                    } catch(Throwable ex) {
                        minTraceLevel=0;
                    }
                } else
                    minTraceLevel=0;
                traceFile=trimNull(Params.getPath("traceFile"));
                if (xmlPath == null || xmlPath.equals("") || logFile == null || logFile.equals("")
                    || connection == null || connection.equals("") ) {
                    System.out.println("fisier configurare incorect: lipsa xmlPath sau logFile sau connection");
                    return;
                }
            } catch(Throwable e) {
                System.out.println("fisier configurare lipsa sau incorect");
                return;
            }
            // A trailing separator lets file names returned by the database be appended directly.
            xmlPath=padPath(xmlPath);

            cnt=0;
            // LogTrace.log returns a non-null message when writing fails, which is why the session
            // is abandoned here.
            LogTrace.init(logFile, traceFile, agentId, minTraceLevel, flush);
            message=LogTrace.log("Inceput sesiune", 0);
            if ( message != null ) {
                LogTrace.close();
                System.out.println("nu pot deschide fisier log: "+ message);
                return;
            }
            //conectare DB
            _con=new DECConnection();
            // This first connectDB call makes the primary connection, which enables getDeclaratie.
            err=_con.connectDB("connection", agentId);
            if ( err != null ) {
                message=LogTrace.log("eroare conectare BD prin parametrul FC connection: "+err, -1);
                if ( message != null )
                    System.out.println("eroare scriere fisier log"+ message);
                LogTrace.close();
                return;
            }

            connection=trimNull(Params.getProperty("connection2"));
            if ( connection != null && !connection.equals("") ) {
                // The optional second connection can use its own driver and URL prefix; empty
                // values fall back to the defaults inside connectDB.
                String bdDriverClass2 = trimNull(Params.getProperty("bdDriverClass2", ""));
                String connectionPrefix2 = trimNull(Params.getProperty("connectionPrefix2", ""));
                err=_con.connectDB("connection2", agentId, bdDriverClass2, connectionPrefix2);
                if ( err != null ) {
                    message=LogTrace.log("eroare conectare BD prin parametrul FC connection2: "+err, -1);
                    if ( message != null )
                        System.out.println("eroare scriere fisier log"+ message);
                    LogTrace.close();
                    return;
                }
            }
            superValidator=new Validator();
            cntCicli=continuumCicli;
            cntLast=0;
            //bucla principala checking
            while ( true ) {
                // oRez follows getDeclaratie's layout: text, code, type name, two integers, period
                // type.
                oRez=_con.getDeclaratie(agentId);
                err=(String)oRez[0];
                mode=((Integer)oRez[1]).intValue();
                // Negative codes mean no document: -1 is an idle poll, -4 is an error that keeps
                // the loop running, and every other negative value (including -3 from an
                // SQLException) ends the session.
                if ( mode < 0 ) {
                    //mod continuum: asteapta si reincearca
                    if ( mode == -1 && agentId >= continuumPrim && agentId <= continuumUltim ) {
                        try {
                            Thread.sleep(continuumAstept);
                            // Progress is logged after every continuumCicli idle polls: at level 1
                            // with a timestamp if the count changed since the last report,
                            // otherwise at level 3.
                            if ( --cntCicli <= 0 ) {
                                ed=new Date();
                                if ( cnt != cntLast )
                                    LogTrace.log("S-au procesat "+cnt+" declaratii   ("+dateFormat.format(ed)+")", 1);
                                else
                                    LogTrace.log("S-au procesat "+cnt+" declaratii", 3);
                                LogTrace.flushLog();
                                cntCicli=continuumCicli;
                                cntLast=cnt;
                                // getDay returns the weekday, so a report made on a different
                                // weekday than at startup turns mode into -2 and ends the session
                                // below with that message.
                                if ( ed.getDay() != crtDay ) {
                                    mode=-2;
                                    err="sfarsit de zi - deschide fisier de log nou";
                                }
                            }
                        } catch(Throwable ex) {}
                        // Mode is still -1 unless the day check above changed it, so the loop
                        // polls again.
                        if ( mode == -1 ) //continuum
                            continue;
                    }
                    // A -4 code only logs the error; any other code logs the session duration
                    // since sd and the document count.
                    if ( mode != -4 ) {
                        ed=new Date();
                        LogTrace.log("Sfarsit sesiune (durata="+Long.toString(ed.getTime() - sd.getTime())+" ms): "+err, 0);
                        LogTrace.log("S-au procesat "+cnt+" declaratii", cnt!=0 ? 1 : 3);
                    } else //eroare
                        LogTrace.log("eroare: "+err, 2);
                    if ( mode < 0 && mode != -4 ) {
                        _con.close();
                        _con.close2();
                        LogTrace.close();
                        return;
                    }
                    //eroare -4: continua in bucla
                } else {
                    // For a real document, oRez[0] is a file name relative to xmlPath and oRez[2]
                    // the type name. The code is passed on as the option value before parsing, and
                    // errors go to the same name plus ".err".
                    errFile=xmlPath+oRez[0];
                    superValidator.useOptions((String)oRez[2], mode);
                    ret=superValidator.parseDocument((String)oRez[2], errFile, errFile+".err",
                                        ((Integer)oRez[3]).intValue(),
                                        ((Integer)oRez[4]).intValue(),
                                        (String)oRez[5]);
                }
                // Counts every loop pass that reaches this point, including -4 errors.
                cnt++;
            }
        } else if ( args.length == 6 ) {
            //apel in varianta standalone
            String decName=args[1], tipPerioada=null, version;
            Date sd=new Date(), ed;
            Validator superValidator=null;
            int ret=0, year=0, month=0, mode, cnt=Integer.parseInt(args[5]);
            String errFile="";

            version=args[4];
            // "X" selects the plain overload, a value starting with "J" the version overload, and
            // anything else is read as year and period.
            if ( version.equals("X") )
                mode=0;
            else if ( version.startsWith("J") )
                mode=1;
            else {
                try { //incearca sa se interpreteze ca an-luna
                    // The second part's first char is the period type and the rest is the month;
                    // for example, "2-T4" gives year 2, type "T" and month 4.
                    String[] constit=version.split("-");
                    if ( constit.length != 2 ) {
                        System.out.println("parametru an-luna/versiune incorect");
                        return;
                    }
                    year=Integer.parseInt(constit[0]);
                    tipPerioada=constit[1].substring(0, 1);
                    month=Integer.parseInt(constit[1].substring(1));
                    mode=2;
                } catch(Throwable er) {
                    System.out.println("parametru an-luna incorect");
                    return;
                }
            }

            // "0" leaves errFile empty, and the summary then prints args[2] + ".err.txt".
            if ( !args[3].equals("0") )
                errFile=args[3];
            //loguri generice
            LogTrace.init(args[2]+".log", args[2]+".trc", 0, 100, true);
            superValidator=new Validator();
            superValidator.useOptions(decName, 0);
            //validarea se repeta de cnt ori
            for ( int i=0; i < cnt; i++ ) {
                switch ( mode ) {
                case 0:
                    ret=superValidator.parseDocument(decName, args[2], errFile);
                    break;
                case 1:
                    ret=superValidator.parseDocument(decName, args[2], errFile, version);
                    break;
                default:
                    ret=superValidator.parseDocument(decName, args[2], errFile, year, month, tipPerioada);
                    break;
                }
            }
            LogTrace.close();
            ed=new Date();

            System.out.println("tip declaratie = "+args[1]);
            System.out.println("xmlFile = "+args[2]);
            System.out.println("errFile = "+(errFile.equals("") ? args[2]+".err.txt" : errFile));
            System.out.println("return = "+Integer.toString(ret)+"; durata = "+Long.toString(ed.getTime() - sd.getTime())+" milisecunde");
        } else
            System.out.println("numar incorect de parametri");
    }

    private static void logError(int code, Object msg) {
        // A String message becomes one level-2 line; a Throwable gives its text at level 2
        // followed by one level-3 line per stack frame.
        if ( msg instanceof String )
            LogTrace.log("modul Validator; eroare="+Integer.toString(code)+": "+msg, 2);
        else {
            Throwable ex = (Throwable)msg;
            StackTraceElement[] stack=ex.getStackTrace();
            LogTrace.log("modul Validator; eroare="+Integer.toString(code)+": "+ex.toString(), 2);
            for ( StackTraceElement el: stack )
                LogTrace.log(el.toString(), 3);
        }
    }

    public static String trimNull(String str) {
        // Null stays null, so callers must still check for null as well as for an empty string.
        if ( str == null )
            return null;
        return str.trim();
    }

}
