/*
 * Holds one NdM roll: the die count, the number of sides, each die's value and their sum. Every
 * Number view returns the sum, which lets Dice keep the roll on its value stack as an operand. The
 * three valueOf forms parse "NdM" and differ only in where the Random comes from: a new one, the
 * caller's (so several rolls share one sequence), or one seeded for repeatable dice. sourceString,
 * resultToCSV and rollResult format the roll as text such as 2d6[3,5].
 */
package jp.eldetor.math;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RollResult extends Number {
    int[] results;
    int total;
    int sides;
    int number;

    /**
     * Used with matches, so the whole string must be digits, d or D, then digits: -1d6 or 2d6+1
     * throws NumberFormatException, as does a count too large for int.
     */
    public static Pattern DICE_FORMAT = Pattern.compile("([0-9]+)[dD]([0-9]+)");

    public RollResult(int number, int sides, int[] results){
        this.number = number;
        this.sides = sides;
        this.results = results;
        // Summed only here, and the array is kept by reference, so later changes made through
        // result() leave total as it was.
        total = 0;
        for(int i=0; i<results.length; i++){
            total+=results[i];
        }
    }


    public static RollResult valueOf(String s) throws NumberFormatException{
        Matcher m = DICE_FORMAT.matcher(s);
        if(m.matches()){
            int number = Integer.parseInt(m.group(1));
            int sides = Integer.parseInt(m.group(2));
            int[] results = new int[number];
            Random rand = new Random();

            for(int i=0; i<number; i++){
                // nextInt(sides)+1 gives 1..sides; sides 0 makes nextInt throw
                // IllegalArgumentException, and a count of 0 gives no dice and a total of 0.
                results[i] = rand.nextInt(sides)+1;
            }

            return new RollResult(number, sides, results);
        }else{
            throw new NumberFormatException(s+" is not matched with dice-format!!");
        }
    }

    public static RollResult valueOf(String s, Random rand) throws NumberFormatException{
        Matcher m = DICE_FORMAT.matcher(s);
        if(m.matches()){
            int number = Integer.parseInt(m.group(1));
            int sides = Integer.parseInt(m.group(2));
            int[] results = new int[number];

            for(int i=0; i<number; i++){
                results[i] = rand.nextInt(sides)+1;
            }

            return new RollResult(number, sides, results);
        }else{
            throw new NumberFormatException(s+" is not matched with dice-format!!");
        }
    }

    public static RollResult valueOf(String s, long seed) throws NumberFormatException{
        Matcher m = DICE_FORMAT.matcher(s);
        if(m.matches()){
            int number = Integer.parseInt(m.group(1));
            int sides = Integer.parseInt(m.group(2));
            int[] results = new int[number];
            Random rand = new Random(seed);

            for(int i=0; i<number; i++){
                results[i] = rand.nextInt(sides)+1;
            }

            return new RollResult(number, sides, results);
        }else{
            throw new NumberFormatException(s+" is not matched with dice-format!!");
        }
    }

    //結果の値を返す
    public int intValue(){
        return total;
    }

    public long longValue(){
        return (long)total;
    }

    public float floatValue(){
        return (float)total;
    }

    public double doubleValue(){
        return (double)total;
    }

    public String sourceString(){
        return number+"d"+sides;
    }

    public int[] result(){
        return results;
    }

    public int discCount(){
        return number;
    }

    public int diceType(){
        return sides;
    }

    /**
     * サイコロの出目をCSVに変更する
     */
    public String resultToCSV(){
        StringBuffer buf = new StringBuffer();
        for(int i=0; i<results.length; i++){
            // A comma goes only between values: {3,5} gives 3,5, and no dice give an empty string.
            if(i!=0) buf.append(',');
            buf.append(String.valueOf(results[i]));
        }
        return buf.toString();
    }

    /**
     * 出目をリザルト(number)d(sides)[CSV] の形で返す
     */
    public String rollResult(){
        return sourceString()+"["+resultToCSV()+"]";
    }

    /**
     * Gives only the total, e.g. 8 for 2d6[3,5]; rollResult shows the dice.
     */
    public String toString(){
        return String.valueOf(intValue());
    }

}
