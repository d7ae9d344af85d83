/*
 * Runs PlistHandler as a SAX content handler over the bundled country-code plist, under
 * Robolectric so that the app's assets can be opened. It then checks the static list that the
 * parse fills. Every entry must have an all-digit code, and no name may repeat. There must be more
 * than 20 entries, China must map to 86, and the final entry must be Vietnam with 84.
 */
package com.brilerix.utils;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlistHandlerTest {

    /** Parses the shipped area-code list the way ChooseAreaCodeActivity does. */
    @Test
    public void shippedAreaCodesAreReadWithDigitCodes() throws Exception {
        // The list is static, so every PlistHandler instance shares it. It is emptied first
        // because entries left from an earlier test in the same JVM would upset the size and
        // uniqueness checks.
        PlistHandler._myList.clear();
        XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        xr.setContentHandler(new PlistHandler());
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("files/country_code.plist")) {
            xr.parse(new InputSource(in));
        }

        Map<String, String> codes = new HashMap<>();
        for (PlistHandler.Area_Code area : PlistHandler._myList) {
            // The message carries the entry's name and code, so a failure points at the offending
            // entry.
            assertTrue(area.name + " " + area.code, area.code != null && area.code.matches("\\d+"));
            codes.put(area.name, area.code);
        }
        assertTrue(PlistHandler._myList.size() > 20);
        // Keying by name collapses duplicates. Equal sizes therefore mean that no two entries
        // share a name.
        assertEquals(PlistHandler._myList.size(), codes.size());
        assertEquals("86", codes.get("China"));
        // The last entry's code is stored only because a key follows it.
        PlistHandler.Area_Code last = PlistHandler._myList.get(PlistHandler._myList.size() - 1);
        assertEquals("Vietnam", last.name);
        assertEquals("84", last.code);
    }
}
