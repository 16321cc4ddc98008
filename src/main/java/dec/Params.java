/*
 * Loads a key=value configuration file once through init and serves its values, changes and saves
 * them back to the same file. init must run first, because every other method uses the stored
 * Properties or file. getPath and getCanonicalPath resolve relative paths against the directory of
 * the configuration file rather than the working directory. Save failures are written to LogTrace
 * instead of being thrown.
 */
package dec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

//fisierul de configurare, text "cheie=valoare"
public class Params {

    private static Properties _props=null;
    private static File _file=null;

    public static void init(String file) {
        // The absolute form is kept so that getParentFile in resolve never returns null for a bare
        // file name.
        _file=new File(file).getAbsoluteFile();
        _props=new Properties();
        try ( InputStream in=new FileInputStream(_file) ) {
            _props.load(in);
        } catch(IOException ex) {
            _props=null; //fisier lipsa: citirea parametrilor esueaza
        }
    }

    /**
     * When init was not called or its load failed, _props is null and this throws
     * NullPointerException; the same holds for the other accessors and save.
     */
    public static String getProperty(String key) {
        return _props.getProperty(key);
    }

    public static String getProperty(String key, String def) {
        return _props.getProperty(key, def);
    }

    public static void setProperty(String key, String value) {
        _props.setProperty(key, value);
    }

    public static void save() {
        try ( OutputStream out=new FileOutputStream(_file) ) {
            _props.store(out, null);
        } catch(IOException ex) {
            LogTrace.log("nu pot salva "+_file+": "+ex, 2);
        }
    }

    //valoarea ca si cale; una relativa se ia fata de directorul fisierului de configurare
    public static String getPath(String key) {
        String path=getProperty(key);
        // A missing or blank value is returned unchanged, without resolving.
        if ( path == null || path.trim().equals("") )
            return path;
        return resolve(path).getPath();
    }

    public static String getCanonicalPath(String path) throws IOException {
        return resolve(path).getCanonicalPath();
    }

    private static File resolve(String path) {
        File file=new File(path.trim());
        if ( file.isAbsolute() )
            return file;
        // A configuration file at /app/v.properties with the value "xml" resolves to /app/xml;
        // surrounding spaces are trimmed before either test.
        return new File(_file.getParentFile(), path.trim());
    }
}
