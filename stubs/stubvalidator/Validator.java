/*
 * Stand-in: plug-in de validare pentru tipul de declaratie STUB, in locul plug-in-urilor
 * reale <TIP>Validator.jar, care nu pot fi avute aici. Verifica doar ca fisierul XML e bine format
 * si scrie raportul: verificarea ceruta, apoi fiecare eroare cu linia ei.
 */
package stubvalidator;

import dec.Info;
import dec.Options;
import dec.Validation;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class Validator implements Validation {

    private Connection _con=null;
    private long _option=0;
    private Info _info=null;

    public void setDbConnection(Connection con) {
        _con=con;
    }

    public int parseDocument(String xmlFile, String errFile) {
        return check(xmlFile, errFile, "verificare simpla");
    }

    public int parseDocument(String xmlFile, String errFile, String version) {
        return check(xmlFile, errFile, "verificare versiune "+version);
    }

    public int parseDocument(String xmlFile, String errFile, int an, int luna, String tipPerioada) {
        return check(xmlFile, errFile, "verificare perioada an="+an+" tip="+tipPerioada+" luna="+luna);
    }

    public Info getInfo() {
        return _info;
    }

    public Options[] getOptions() {
        return new Options[0];
    }

    public void useOptions(long option) {
        _option=option;
    }

    public String getLastVersion() {
        return "J1";
    }

    private int check(String xmlFile, String errFile, String verificare) {
        final List<String> errors=new ArrayList<String>();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new File(xmlFile), new DefaultHandler() {
                public void error(SAXParseException ex) {
                    errors.add("linia "+ex.getLineNumber()+": "+ex.getMessage());
                }
            });
        } catch(SAXParseException ex) {
            errors.add("linia "+ex.getLineNumber()+": "+ex.getMessage());
        } catch(Exception ex) {
            errors.add("linia 0: "+ex);
        }
        if ( errFile == null || errFile.equals("") )
            errFile=xmlFile+".err.txt";
        try ( PrintWriter out=new PrintWriter(errFile, "UTF-8") ) {
            out.println(verificare);
            for ( String err: errors )
                out.println(err);
        } catch(IOException ex) {
            throw new UncheckedIOException(ex);
        }
        _info=new Info();
        return errors.size();
    }
}
