/*
 * Shortens a count to one decimal plus a suffix in the default locale: 1500 gives "1.5 K", 250000
 * gives "2.5 L" and 12000000 gives "1.2 C". Counts below 1000 are printed as they are.
 */
package in.publicposts.www.vrpublicposts.more;

import java.util.Locale;

public class NumberFormatter {

    public static String formatCount(Integer count) {
        String formattedCount;
        // A null count throws NullPointerException here on unboxing. Rounding can carry up a unit:
        // 99999 becomes 99.999 and prints as "100.0 K".
        if (count < 1000) {
            formattedCount = "" + count;
        }else if (count < 100000){
            float c = (float) count /1000;
            formattedCount = String.format(Locale.getDefault(),"%.1f",c) + " K";
        } else if (count < 10000000){
            float c = (float) count/100000;
            formattedCount = String.format(Locale.getDefault(),"%.1f",c) + " L";
        }else{
            float c = (float) count/10000000;
            formattedCount = String.format(Locale.getDefault(),"%.1f",c) + " C";
        }
        return formattedCount;
    }

}
