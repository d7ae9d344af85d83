/*
 * SAX handler that builds a plist's dict and array elements into nested HashMaps and ArrayLists,
 * and at the same time collects country entries into the static _myList. The list field is a stack
 * whose head is the container being filled: starting a dict or array pushes one, and ending it
 * pops into root. After parsing, root holds the outermost container for getMapResult or
 * getArrayResult. Key text names the next value: string, true and false values go into the head
 * map under that key, and strings go into the head list. Because _myList is static, entries
 * accumulate across parses and instances.
 */
package com.brilerix.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PlistHandler extends DefaultHandler{
    private LinkedList<Object> list=new LinkedList<Object>();
    public static ArrayList<Area_Code> _myList = new ArrayList<Area_Code>();
    private Object root;
    private boolean isRootElement=false;
    private boolean keyElementBegin=false;
    private String key;
    private StringBuffer value=new StringBuffer();
    private boolean valueElementBegin=false;
    /**
     * Set to 1 after a "country" key, 2 after "country_code" and 3 after "iso_code". It selects
     * which Area_Code field the next non-empty text fills.
     */
    private int state = 0;

    /**
     * Throws ClassCastException if the top-level element was an array, and returns null before any
     * parse.
     */
    public Map getMapResult() {
        return (Map)root;
    }

    public List getArrayResult() {
        return (List)root;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // value still holds the text gathered since the previous element started. A key is
        // therefore recognised when the element after it opens, and its value when the element
        // after that opens. Example: for key "country" followed by string "X", a new Area_Code is
        // added when the string starts, and its name becomes "X" when the next element starts.
        // iso_code text is read but stored nowhere, since state 3 has no case.
        String str = new String(value).trim();
        if(str.equals("country")){
            _myList.add(new Area_Code());
            state = 1;
        }
        else if(str.equals("country_code"))
            state = 2;
        else if(str.equals("iso_code"))
            state = 3;
        else {
            if(_myList.size() > 0) {
                if(str.length() > 0) {
                    switch (state) {
                        case 1: {
                            _myList.get(_myList.size() - 1).name = str;
                            break;
                        }
                        case 2: {
                            _myList.get(_myList.size() - 1).code = str;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        // value is reset only here, so at a key's or string's end tag it holds exactly the text
        // that arrived after that element's own start tag.
        value = new StringBuffer();

        // Element names are matched on localName, so the parser must report local names.
        if("plist".equals(localName)) {
            isRootElement = true;
        }
        if("dict".equals(localName)) {
            if(isRootElement) {
                HashMap<String,Object> map=new HashMap<String, Object>();
                list.addFirst(map);
                isRootElement=false;
            }
            else {
                // A nested dict is expected inside an array. The head of the stack is cast to
                // ArrayList, and the new map is both pushed and added to that list.
                ArrayList<Object> listarray=(ArrayList<Object>)list.get(0);
                HashMap<String, Object> map=new HashMap<String, Object>();
                list.addFirst(map);
                listarray.add(list.get(0));
            }
        }
        if("key".equals(localName)) {
            keyElementBegin=true;
        }
        // Booleans are stored at the start tag under the last key read, since these empty elements
        // carry no text.
        if("true".equals(localName)) {
            ((HashMap<String,Object>)list.get(0)).put(key, true);
        }
        if("false".equals(localName)) {
            ((HashMap<String,Object>)list.get(0)).put(key, false);
        }
        if("array".equals(localName)) {
            if(isRootElement) {
                ArrayList<Object> array=new ArrayList<Object>();
                list.addFirst(array);
                isRootElement=false;
            }
            else {
                // A nested array is expected as a dict value. It is stored under the last key and
                // pushed so that its strings go into it.
                HashMap<String,Object> map=(HashMap<String,Object>)list.get(0);
                ArrayList<Object> array=new ArrayList<Object>();
                list.addFirst(array);
                map.put(key, array);
            }
        }
        if("string".equals(localName)) {
            valueElementBegin=true;
        }
    }

    /**
     * SAX can deliver one text node in several calls, so the pieces are appended rather than
     * replacing value.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        if(length>0){
            value.append(ch, start, length);
        }
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Checked before the flag is cleared below, so the key is captured at its own end tag.
        if(keyElementBegin) {
            key=value.toString();
        }
        if(valueElementBegin) {
            if(HashMap.class.equals(list.get(0).getClass())) {
                ((HashMap<String, Object>)list.get(0)).put(key, value.toString());
            }
            else if(ArrayList.class.equals(list.get(0).getClass())) {
                ((ArrayList<Object>)list.get(0)).add(value.toString());
            }
        }
        if("plist".equals(localName)) {
            // end
        }
        if("key".equals(localName)) {
            keyElementBegin=false;
        }
        if("string".equals(localName)) {
            valueElementBegin=false;
        }
        if("array".equals(localName)) {
            // Each pop overwrites root, so the last container closed, the outermost one, is what
            // remains.
            root=list.removeFirst();
        }
        if("dict".equals(localName)) {
            root=list.removeFirst();
        }
    }

    public class Area_Code{
        public String name;
        public String code;
    }
}
