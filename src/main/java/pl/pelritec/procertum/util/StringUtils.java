/*
 * Static helpers for spacing text into fixed-size groups, filling %n placeholders and trimming
 * every array element into a new array.
 */
package pl.pelritec.procertum.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
    
    /**
     * Example with columnSize 3: "abcdefg" becomes "abc def g". The (i-1) term skips over spaces
     * already inserted, and the decrement for an exact multiple prevents a trailing space, so
     * "abcdef" becomes "abc def". A size of zero or less returns the value unchanged.
     */
    public static String addSpaces(String value, int columnSize) {

        StringBuffer sb = new StringBuffer(value);
        if (columnSize > 0) {
            int len = sb.length();
            if (len > 0 && len % columnSize == 0) {
                len --;
            }
            for (int i = 1; i <= len / columnSize; i++) {
                sb.insert(i * columnSize + (i-1), " ");
            }
        }
        return sb.toString();

    }
    
    /**
     * Placeholder %i takes parameters[i], a null element becomes the text "null", and a null array
     * leaves the message as it is.
     */
    public static String replaceParams(String message, String[] parameters){
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i] != null) {
                    message = message.replace("%"+i, parameters[i]);
                } else {
                    message = message.replace("%"+i, "null");
                }
            }   
        }
        return message;

    }
    
    public static String[] deepTrim(String[] array) {
        List<String> newArray = new ArrayList<String>();
        for (String element : array) {
            newArray.add(element.trim());
        }
        return newArray.toArray(new String[] {} );
    }

}
