/*
 * Talks to the class's web service over HTTP and mirrors its data locally. getSingleXMLEntry and
 * insertData download XML, parse it with a DOM parser as ISO-8859-1 and read each row's child
 * elements through getValue. insertData writes every row except guest entries into the DataHelper
 * opened in the constructor, steps the progress dialog and records a log entry. update and login
 * send GET requests whose parameters urlenc encodes, and read the plain-text reply through
 * DownloadText, looking for the OKDAT marker. close() releases the DataHelper.
 */
package fenteno.mobile.fenteno.de.abi92;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.StrictMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLData {
    private DataHelper dh = null;
    /**
     * Rows processed in the last insertData run, counting skipped and failed rows too; it goes
     * into the success log text.
     */
    private int counter;
    private int recordCount;
    /**
     * Set when the row loop itself fails; the success log is written only while it stays 0.
     */
    private int fehler;
    /**
     * May be null; only insertData uses it, so a caller of insertData has to pass a dialog.
     */
    private ProgressDialog _dialog = null;
    private Context context = null;
    // the class's web service; the system property abi92.webservice points it elsewhere
    private String base = System.getProperty("abi92.webservice", "https://klassentreffen.example/webservice/");

    public XMLData(Context c, ProgressDialog p) {
        context = c;
        _dialog = p;
        dh = new DataHelper(context);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

    }

    /**
     * Returns null when the download or parse fails, or when the first row or one of its twelve
     * fields is missing; otherwise a map of trimmed values under the keys MeineDatenActivity
     * reads.
     */
    HashMap<String, String> getSingleXMLEntry(Integer index) {

        HashMap<String, String> item = new HashMap<String, String>();

        Document doc;
        try {


            String XMLFilePath = base + "getentry.php?ID=" + index;
            URL xmlPage = new URL(XMLFilePath);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(xmlPage.openStream());
            is.setEncoding("ISO-8859-1");
            doc = db.parse(is);
        }
        catch (Exception e) {
            System.out.println("########## --Exception: " + e.getMessage());
            return null;
        }
        try {
            NodeList listOfRows = doc.getElementsByTagName("row");

            try {
                // only the first row is used
                Element event = (Element) listOfRows.item(0);
                item.put("Name", getValue(event, "Name").trim());
                item.put("Vorname", getValue(event, "Vorname").trim());
                item.put("Titel", getValue(event, "Titel").trim());
                item.put("Strasse", getValue(event, "Strasse").trim());
                item.put("PLZ", getValue(event, "PLZ").trim());
                item.put("Ort", getValue(event, "Ort").trim());
                item.put("Telefon", getValue(event, "Telefon").trim());
                item.put("Telefax", getValue(event, "Telefax").trim());
                item.put("eMail", getValue(event, "eMail").trim());
                item.put("Mobil", getValue(event, "Mobil").trim());
                item.put("Beruf", getValue(event, "Beruf").trim());
                item.put("Freetext", getValue(event, "Freetext").trim());
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return null; // no row, or a field missing
            }
        } catch (Exception e) {
            // An exception before the row lookup returns the map as it is, still empty.
            return item;
        }
        return item;
    }


    void close() {
        if(dh != null) dh.closeDB();
    }

    /**
     * Refills the local store from the full list; a fetch or parse failure writes an error log
     * entry and returns before any row is inserted.
     */
    void insertData() {

        fehler = recordCount = 0;
        dh.setMarked();
        Document doc;
        try {


            String XMLFilePath = base + "webdata.php";
            URL xmlPage = new URL(XMLFilePath);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(xmlPage.openStream());
            is.setEncoding("ISO-8859-1");
            doc = db.parse(is);
        }
        catch (Exception e) {
            System.out.println("########## --Exception: " + e.getMessage());
            dh.insertLog("Fehler beim Update!");
            return;
        }
        try {
            NodeList listOfRows = doc.getElementsByTagName("row");
            int numberOfRows = listOfRows.getLength();
            // One progress step per row: with 40 rows the maximum is 40 and the bar is full after
            // the last iteration.
            _dialog.setMax(numberOfRows);
            counter = 0;
            for (int s = 0; s < numberOfRows; s++) {
                recordCount++;
                try {
                    Element event = (Element) listOfRows.item(s);
                    // Guest user rows are skipped but still counted in counter and in the
                    // progress.
                    if (!getValue(event, "Name").trim().equals("Gastbenutzer")) {
                        dh.insert(getValue(event, "Name").trim(), getValue(event, "Vorname").trim(), getValue(event, "Titel").trim(),
                                getValue(event, "Klasse").trim(), getValue(event, "Strasse").trim(), getValue(event, "PLZ").trim(),
                                getValue(event, "Ort").trim(), getValue(event, "Telefon").trim(), getValue(event, "Telefax").trim(),
                                getValue(event, "eMail").trim(), getValue(event, "Mobil").trim(),
                                getValue(event, "Beruf").trim(), getValue(event, "Freetext").trim(), getValue(event, "Datum").trim());
                    }
                } catch (Exception e) {
                    // A bad row, such as one missing a field, is only printed and the loop goes
                    // on, so the success log still counts it: 40 rows with 2 broken report 40
                    // entries.
                    System.out.println(e.getMessage());
                }
                counter++;
                _dialog.incrementProgressBy(1);
            }
        } catch (Exception e) {
            dh.insertLog("Fehler beim Update!");
            fehler++;
        }
        if (fehler == 0) {
            dh.insertLog("Update erfolgreich. " + counter + " Einträge empfangen.");
        }
    }

    /**
     * Takes the first descendant with that tag; if there is none, item(0) is null and the call
     * throws a NullPointerException, which the callers catch.
     */
    public static String getValue(Element item, String str) {
        NodeList n = item.getElementsByTagName(str);
        return XMLData.getCharacterDataFromElement((Element) n.item(0));
    }

    /**
     * Returns the text of the first child only when it is character data; an empty element, or one
     * starting with a child element, gives an empty string.
     */
    public static String getCharacterDataFromElement(Element e) {
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            return cd.getData();
        }
        return "";
    }

    /**
     * Form-encodes as UTF-8, so "a b&c" becomes "a+b%26c"; should encoding fail, spaces and line
     * breaks are just removed.
     */
    public String urlenc(String s) {
        String s2;
        try {
            s2 = URLEncoder.encode(s, "utf-8");
        } catch (Exception e) {
            s2 = s.replace(" ", "").replace("\n", "").replace("\r", "");
        }
        return s2;
    }

    /**
     * Sends all fields as one GET query to setentry.php, the mail address under the parameter
     * EMail; returns 1 when the reply contains OKDAT, else 0, also when the request failed and the
     * reply is empty.
     */
    public int update(String name, String vorname, String titel, String strasse, String plz, String ort,
                      String telefon, String telefax, String mail, String mobil, String beruf, String freetext, Integer ID) {

        String urlstring = base + "setentry.php?ID=" + ID;

        urlstring = urlstring + "&Name=" + urlenc(name);
        urlstring = urlstring + "&Vorname=" + urlenc(vorname);
        urlstring = urlstring + "&Titel=" + urlenc(titel);
        urlstring = urlstring + "&Strasse=" + urlenc(strasse);
        urlstring = urlstring + "&EMail=" + urlenc(mail);
        urlstring = urlstring + "&Mobil=" + urlenc(mobil);
        urlstring = urlstring + "&PLZ=" + urlenc(plz);
        urlstring = urlstring + "&Ort=" + urlenc(ort);
        urlstring = urlstring + "&Telefon=" + urlenc(telefon);
        urlstring = urlstring + "&Telefax=" + urlenc(telefax);
        urlstring = urlstring + "&Beruf=" + urlenc(beruf);
        urlstring = urlstring + "&Freetext=" + urlenc(freetext);
        String s = DownloadText(urlstring);
        if (s.contains("OKDAT")) return 1;
        else return 0;
    }

    /**
     * Returns the member id from a reply like "OKDAT|17": line breaks are removed, the
     * six-character prefix is cut off and the rest parsed, giving 17; a reply without the marker,
     * a non-number or an id below 1 gives 0.
     */
    public int login(String uid, String pwd) {

        String urlstring = base + "lgin.php?uLog=" + urlenc(uid) + "&pDrv=" + urlenc(pwd) + "&gDat=5081";
        String s = DownloadText(urlstring);
        s = s.replace("\n", "");
        s = s.replace("\r", "");
        // answer format: "OKDAT|<id>"
        if(s.contains("OKDAT|")) {

                int id = 0;
            try {
                s = s.substring(6);

                id = Integer.parseInt(s);

            } catch (Exception e) {
            }
            if (id > 0) return id;
            else return 0;
        }
        return 0;
    }

    /**
     * Returns the whole response body, or an empty string when connecting fails, the status is not
     * 200 or reading fails; callers treat the empty string as no success.
     */
    private String DownloadText(String URL)
    {
        int BUFFER_SIZE = 2000;
        InputStream in = null;
        try {
            in = OpenHttpConnection(URL);
        } catch (IOException e1) {
            e1.printStackTrace();
            return "";
        }
        // no stream when the server did not answer with HTTP 200
        if (in == null) {
            return "";
        }

        InputStreamReader isr = null;
        try {
            // Reads the body as ISO-8859-1, falling back to the platform default charset if that
            // reader cannot be made.
            isr = new InputStreamReader(in,"ISO-8859-1");
        } catch (Exception e) {
            isr = new InputStreamReader(in);
        }

        int charRead;
        String str = "";
        char[] inputBuffer = new char[BUFFER_SIZE];
        try {
            // Appends up to 2000 characters per read until read returns -1 at the end of the
            // stream.
            while ((charRead = isr.read(inputBuffer))>0)
            {
                String readString =
                        String.copyValueOf(inputBuffer, 0, charRead);
                str += readString;
                inputBuffer = new char[BUFFER_SIZE];
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return str;

    }

    /**
     * Issues a GET that follows redirects; returns the body stream only for HTTP 200 and null
     * otherwise, and reports any connection failure as an IOException.
     */
    private InputStream OpenHttpConnection(String urlString)
            throws IOException
    {
        InputStream in = null;
        int response = -1;

        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        if (!(conn instanceof HttpURLConnection))
            throw new IOException("Not a HTTP connection");

        try{
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
        }
        catch (Exception ex)
        {
            throw new IOException("Error connecting");
        }
        return in;
    }


}
