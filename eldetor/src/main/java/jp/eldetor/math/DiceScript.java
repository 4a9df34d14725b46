/*
 * Handles bracketed dice expressions in chat text. timeStamp tags each [expr] with a random seed
 * as [expr:seed], and splitDiceFormat cuts text into plain and tagged pieces. perseDiceRoll turns
 * one tagged piece into the rolled dice and total by seeding Dice and Random with its seed, so the
 * same tagged text always gives the same roll. killTimeStamp removes the seeds again.
 */
package jp.eldetor.math;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiceScript {
    /**
     * Allows only digits, d/D and + - / * ^, so brackets holding spaces, periods or parentheses
     * are left as they are.
     */
    public static Pattern SCRIPT_FORMAT = Pattern.compile("\\[([0-9dD+\\-/\\*^]+)\\]");
    public static Pattern STAMPED_SCRIPT_FORMAT = Pattern.compile("\\[([0-9dD+\\-/\\*^]+):(-?[0-9]+)\\]");
    public static Pattern DICE_FORMAT = Pattern.compile("([0-9]+[dD][0-9]+)([^\\[0-9]|$)");
    
    /**
     * 以前にタイムスタンプしたダイスロールの式からタイムスタンプ部を取り除く
     */
    public static String killTimeStamp(String source) {
        String dest = source;
        Matcher m = null;
        
        // Each pass scans the rewritten string again from the start; a rewritten [expr] has no
        // colon, so it never matches again and the loop ends.
        while ( (m = STAMPED_SCRIPT_FORMAT.matcher(dest)).find() ) {
            dest = dest.substring(0, m.start()) + "[" + m.group(1) + "]" + dest.substring(m.end());
        }
        
        return dest;
    }
    
    /**
     * "[ダイスロールの式]"の形から "[ダイスロールの式:乱数のseed値]"にタイムスタンプする
     */
    public static String timeStamp(String source) {
        String dest = source;
        Matcher m = null;
        Random rand = new Random();
        
        while ( (m = SCRIPT_FORMAT.matcher(dest)).find() ) {
            dest = dest.substring(0, m.start()) + "[" + m.group(1) + ":" + rand.nextLong() + "]" + dest.substring(m.end());
        }
        
        return dest;
    }
    
    /**
     * 文章を "[ダイスロールの式:乱数のseed値]" の部分とそれ以外の部分とに分割する
     */
    public static String[] splitDiceFormat(String source) {
        String dest = source;
        
        List list = new ArrayList();
        Matcher m = null;
        // The pieces alternate plain and tagged, with tagged ones at odd indexes: a[2d6:5]b gives
        // a, [2d6:5], b. The first or last piece may be empty.
        while ( (m = STAMPED_SCRIPT_FORMAT.matcher(dest)).find() ) {
            list.add( dest.substring(0, m.start()) );
            list.add( m.group(0) );
            dest = dest.substring(m.end());
        }
        list.add(dest);
        
        return (String[]) list.toArray(new String[list.size()]);
    }
    
    /**
     * "[ダイスロールの式:乱数のseed値]"の形からダイスロール後の式に置き換える
     */
    public static String perseDiceRoll(String str) {
        String result = null;
        Matcher m = STAMPED_SCRIPT_FORMAT.matcher(str);
        if ( m.matches() ) {
            String source = m.group(1);
            long seed = Long.parseLong( m.group(2) );
            try {
                // resultString and Dice both start from Random(seed) and roll terms left to right
                // for plain expressions such as 1d4+2d6, so the dice listed before = are the ones
                // behind the total.
                result = resultString(source, seed) + "=" + new Dice(seed).roll(source);
            } catch (Exception e) {
                result = "DICE_ERROR" + "[" + source + "]";
            }
        } else {
            result = str;
        }
        
        return result;
    }
    
    /**
     * 2d6などのダイスロール式を計算結果に置き換える
     */
    private static String resultString(String str, long seed) {
        String dest = str;
        Matcher m = null;
        Random rand = new Random(seed);
        
        while ( (m = DICE_FORMAT.matcher(dest)).find() ) {
            // Keeps the character after the term (group 2), and the pattern excludes [ from it, so
            // a term already replaced as 2d6[3,5] is not matched again.
            dest = dest.substring(0, m.start()) + RollResult.valueOf(m.group(1), rand).rollResult() + dest.substring(m.start(2));
        }
        
        return dest;
    }
    
}
