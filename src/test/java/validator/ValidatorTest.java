/*
 * Runs Validator.main in two modes and checks what it prints and the files it writes inside a
 * temporary folder. With "-" first, a single XML file is validated by the named plug-in type;
 * otherwise the arguments are a configuration file and an agent id for a daemon run. The daemon
 * pulls declarations from a text database whose first line is the account and whose later lines
 * are declarations. run captures printed output. config writes the database together with a
 * properties file that points at it. Other tests call Validator's library methods directly, and
 * one reaches DECConnection's private getRealPwd through reflection.
 */
package validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//plug-in-ul STUB vine din lib/STUBValidator.jar, baza de date din stand-in-ul oracle-stub.jar
public class ValidatorTest {

    /**
     * GOOD is well-formed, so the plug-in reports zero errors for it. DECLARATIE is one database
     * line: file a.xml, type STUB, year 2024, month 12, period type L, options 0.
     */
    private static final String GOOD="<?xml version=\"1.0\"?>\n<declaratie>\n<rand/>\n</declaratie>\n";
    private static final String DECLARATIE="a.xml,STUB,2024,12,L,0";

    @Rule
    public TemporaryFolder _tmp=new TemporaryFolder();

    //ruleaza main si intoarce ce a tiparit
    private static String run(String... args) {
        PrintStream old=System.out;
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        // Autoflush is on, and the old stream is restored in finally, so a failing main still
        // leaves System.out usable for later tests.
        System.setOut(new PrintStream(out, true));
        try {
            Validator.main(args);
        } finally {
            System.setOut(old);
        }
        // Trimming drops the trailing newline, so a single printed message can be compared with
        // assertEquals.
        return out.toString().trim();
    }

    private String file(String name, String text) throws Exception {
        File file=new File(_tmp.getRoot(), name);
        // Creating parent folders lets names like xml/a.xml be written directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file.getPath();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(_tmp.getRoot(), name).toPath()), "UTF-8");
    }

    private String db() {
        return new File(_tmp.getRoot(), "db.txt").getPath();
    }

    //configuratie daemon si baza de date cu declaratiile date
    private String config(String extra, String... declaratii) throws Exception {
        String text="dec,parola";
        for ( String declaratie: declaratii )
            text+="\n"+declaratie;
        file("db.txt", text+"\n");
        // The connection value is user,password,database path, matching the account line
        // "dec,parola" written just above; extra lines are appended after flush=Y.
        return file("v.properties", "connection=dec,parola,"+db()+"\nxmlPath=xml\nlogFile=v.log\nflush=Y\n"+extra);
    }

    @Test
    public void standaloneMalformed() throws Exception {
        String bad=file("bad.xml", "<declaratie>\n<rand>\n</declaratie>\n");
        String out=run("-", "STUB", bad, "0", "X", "1");
        assertTrue(out.contains("errFile = "+bad+".err.txt"));
        assertTrue(out.contains("return = 1;"));
        assertTrue(read("bad.xml.err.txt").contains("linia 3: "));
    }

    @Test
    public void standaloneVersionFormsReachTheirCheck() throws Exception {
        String xml=file("d.xml", GOOD), err=xml+".rap";
        // The fifth argument selects the check: "X" gives the plain one, "J2" the version check,
        // and "2024-L12" the period check with year 2024, type L and month 12.
        assertTrue(run("-", "STUB", xml, err, "X", "1").contains("return = 0;"));
        assertEquals("verificare simpla\n", read("d.xml.rap"));
        run("-", "STUB", xml, err, "J2", "1");
        assertEquals("verificare versiune J2\n", read("d.xml.rap"));
        run("-", "STUB", xml, err, "2024-L12", "1");
        assertEquals("verificare perioada an=2024 tip=L luna=12\n", read("d.xml.rap"));
    }

    @Test
    public void standaloneErrors() throws Exception {
        String xml=file("d.xml", GOOD);
        // An unknown plug-in type is expected to return -8 and to log into the XML path plus .log.
        assertTrue(run("-", "NIMIC", xml, "0", "X", "1").contains("return = -8;"));
        assertTrue(read("d.xml.log").contains("eroare=-8: nu gasesc "));
        // "2024" without a dash is rejected as neither a period nor a version; "2024-Lxx" has a
        // non-numeric month.
        assertEquals("parametru an-luna/versiune incorect", run("-", "STUB", xml, "0", "2024", "1"));
        assertEquals("parametru an-luna incorect", run("-", "STUB", xml, "0", "2024-Lxx", "1"));
        assertEquals("numar incorect de parametri", run("-", "STUB", xml));
    }

    @Test
    public void libraryCallsReachPlugin() throws Exception {
        Validator validator=new Validator();
        // The values come from the STUB plug-in: version J1 and no options. getInfo is non-null
        // only after a parse, and an unknown type gives null.
        assertEquals("J1", validator.getLastVersion("STUB"));
        assertEquals(0, validator.getOptions("STUB").length);
        validator.useOptions("STUB", 1);
        assertEquals(0, validator.parseDocument("STUB", file("d.xml", GOOD), "", 2024, 12, "L"));
        assertNotNull(validator.getInfo());
        assertNull(validator.getLastVersion("NIMIC"));
    }

    @Test
    public void daemonValidatesEachDeclaration() throws Exception {
        file("xml/a.xml", GOOD);
        file("xml/b.xml", "<declaratie>\n");
        // The second connection names its driver class and the driver jar separated by '|'. The
        // trace file gets only messages at level 2 and above.
        String cfg=config("connection2=dec,parola,"+db()+"\nbdDriverClass2=oracle.jdbc.OracleDriver|"
                          +new File("lib/oracle-stub.jar").getAbsolutePath()+"\n"
                          +"traceFile=v.trc\nminTraceLevel=2\n",
                          DECLARATIE, "b.xml,STUB,2024,12,L,0", "c.xml,STUB");
        // Of the three lines, "c.xml,STUB" has too few fields and is logged as an error, yet it is
        // still counted among the 3 processed. The fourth fetch finds the database empty and ends
        // the session.
        assertEquals("", run(cfg, "1"));
        assertEquals("verificare perioada an=2024 tip=L luna=12\n", read("xml/a.xml.err"));
        assertTrue(read("xml/b.xml.err").contains("linia 2: "));
        String log=read("v.log");
        assertTrue(log.contains("Inceput sesiune"));
        assertTrue(log.contains("eroare: linie eronata in baza de date: c.xml,STUB"));
        assertTrue(log.contains("): nu mai sunt declaratii de validat"));
        assertTrue(log.contains("S-au procesat 3 declaratii"));
        String trace=read("v.trc");
        assertTrue(trace.contains("eroare: linie eronata"));
        // Session start must be logged below the trace level, and line errors at or above it.
        assertFalse(trace.contains("Inceput sesiune"));
    }

    @Test
    public void daemonStoresPasswordEncrypted() throws Exception {
        String cfg=config("");
        // The first run is expected to rewrite the properties file with the password encrypted.
        // The second run must accept that form, log no error and leave the file byte-for-byte
        // unchanged.
        run(cfg, "1");
        String saved=read("v.properties");
        assertFalse(saved.contains("parola"));
        assertTrue(saved.contains("connection=dec,"));
        run(cfg, "1");
        assertEquals(saved, read("v.properties"));
        String log=read("v.log");
        assertFalse(log.contains("eroare"));
        // Splitting on the marker and subtracting one counts its occurrences, as long as some text
        // follows the last one.
        assertEquals(2, log.split("Sfarsit sesiune").length-1);
    }

    //criptarea variaza cu ceasul: orice forma criptata trebuie sa se decripteze
    @Test
    public void encryptedPasswordAlwaysDecrypts() throws Exception {
        Method realPwd=DECConnection.class.getDeclaredMethod("getRealPwd", String.class, String.class);
        realPwd.setAccessible(true);
        for ( int i=0; i < 5000; i++ ) {
            // Index 1 of the result holds the encrypted form; passing it back must return the
            // plain password at index 0.
            String[] encrypted=(String[])realPwd.invoke(null, "dec", "parola"+i);
            assertEquals("parola"+i, ((String[])realPwd.invoke(null, "dec", encrypted[1]))[0]);
        }
    }

    @Test(timeout=30000)
    public void continuumTakesDeclarationAddedWhileWaiting() throws Exception {
        file("xml/a.xml", GOOD);
        final String cfg=config("continuum=1:2:50:2\n");
        // A daemon thread cannot keep the JVM alive if main hangs, and the test timeout bounds the
        // wait.
        Thread daemon=new Thread(() -> Validator.main(new String[] {cfg, "1"}));
        daemon.setDaemon(true);
        daemon.start();
        // Polling until a pass reports 0 declarations shows the daemon is running and waiting
        // before the new declaration is added.
        while ( !new File(_tmp.getRoot(), "v.log").exists() || !read("v.log").contains("S-au procesat 0 declaratii") )
            Thread.sleep(50);
        //declaratie noua, scrisa atomic
        file("db.new", "dec,parola\n"+DECLARATIE+"\n");
        // The atomic move keeps the daemon from ever reading a half-written database file.
        Files.move(new File(_tmp.getRoot(), "db.new").toPath(), new File(db()).toPath(), StandardCopyOption.ATOMIC_MOVE);
        while ( !new File(_tmp.getRoot(), "xml/a.xml.err").exists() )
            Thread.sleep(50);
        //baza de date inaccesibila: sesiunea se incheie
        new File(db()).delete();
        daemon.join();
        assertTrue(read("v.log").contains("S-au procesat 1 declaratii"));
    }

    @Test
    public void daemonConfigurationErrors() throws Exception {
        // The failures checked are, in turn: a non-numeric agent id, a missing configuration file,
        // and a file lacking connection.
        assertEquals("parametru agent_id eronat", run("v.properties", "unu"));
        assertEquals("fisier configurare lipsa sau incorect", run(new File(_tmp.getRoot(), "nimic").getPath(), "1"));
        String cfg=file("v.properties", "xmlPath=xml\nlogFile=v.log\n");
        assertEquals("fisier configurare incorect: lipsa xmlPath sau logFile sau connection", run(cfg, "1"));
        // connection2 uses password "alta" against the account "dec,parola", so the connection
        // fails and declaration a.xml must not be validated.
        cfg=config("connection2=dec,alta,"+db()+"\n", DECLARATIE);
        run(cfg, "1");
        assertTrue(read("v.log").contains("eroare conectare BD prin parametrul FC connection2"));
        assertFalse(new File(_tmp.getRoot(), "xml/a.xml.err").exists());
    }
}
