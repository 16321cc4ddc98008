/*
 * Contract a validation plug-in fulfils: it takes a database connection, validates an XML file
 * into an error file in plain, version or year-month-period form, and reports info, options and
 * its latest version.
 */
package dec;

import java.sql.Connection;

//interfata unui plug-in de validare: clasa <tip>validator.Validator din <TIP>Validator.jar
public interface Validation {

    void setDbConnection(Connection con);

    int parseDocument(String xmlFile, String errFile);

    int parseDocument(String xmlFile, String errFile, String version);

    int parseDocument(String xmlFile, String errFile, int an, int luna, String tipPerioada);

    Info getInfo();

    Options[] getOptions();

    void useOptions(long option);

    String getLastVersion();
}
