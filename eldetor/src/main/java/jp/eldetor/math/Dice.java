/*
 * Evaluates an arithmetic expression that may contain dice terms such as 2d6+3. tokenize splits
 * the text into Double numbers and one-character operator strings and counts the d/D tokens.
 * changeToRPN reorders the tokens into reverse Polish order with an operator stack and the
 * priority table. doCalc runs them on a value stack and rolls a RollResult with the instance's
 * Random at each d. tokenize sizes the results array that doCalc fills, so both must run on the
 * same expression, as roll and eval do. The seeded constructor makes the rolls repeatable.
 */
package jp.eldetor.math;

import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Stack;

/**
 * さいころを振ります。
 */
public class Dice {
    /**
     * Parallel to priority: higher binds tighter, so d (40) beats ^ and unary _ (30), then * and /
     * (20), then + and - (10); ( at -100 and ) at -50 let a closing bracket pop everything down to
     * its (.
     */
    public static final String[] operator = {"+", "-", "_", "*", "/", "(", ")", "^", "d", "D"};
    private static final int[] priority = {10, 10, 30, 20, 20, -100, -50, 30, 40, 40};
    static final boolean DEBUG = false;
    private String source;
    private Random rand;
    private RollResult[] results;

    public Dice() {
        rand = new Random();
    }

    public Dice(long seed) {
        rand = new Random(seed);
    }

    /**
     * 優先順位のpriority返します
     */
    private int getPriority(Object o) {
        String s = (String)o;

        for(int i = 0; i < operator.length; i++) {
            if(s.equals(operator[i])) {
                return priority[i];
            }
        }

        return 0;
    }

    public int roll(String s)
            throws FormatException {
        source = s;
        // The cast truncates toward zero, so 7/2 yields 3, while 1/0 gives Infinity, which becomes
        // Integer.MAX_VALUE.
        return (int)doCalc(this.changeToRPN(this.tokenize(s) ));
    }

    /**
     * 数式を評価して結果を返します。
     *
     * @param s 評価する数式
     */
    public double eval(String s)
            throws FormatException {
        source = s;
        return doCalc(changeToRPN(tokenize(s)));
    }

    /**
     * 数式のトークン化を行います。
     * (+や-などのオペレータと数字などをきりわけます。)
     */
    private Stack tokenize(String s)
            throws FormatException {
        Stack st = new Stack();
        int b = 0; // 元の数式の中で次に読む位置
        int c;
        Object o = null;
        int k = 0;
        // Keeps the whole input so that s can be cut again from offset b on each pass.
        String source = s;

        // 空の数式も書式の誤りとする
        if(s.equals("")) {
            throw new FormatException(source);
        }

        do {
            // Any character that is not a digit, a period or an operator, including a space, ends
            // in FormatException, so 2d6 + 3 is rejected.
            if(!isNumberElement(s.charAt(0))) {
                for(c = 0; c < operator.length; c++) {
                    if(s.startsWith(operator[c])) {
                        if(operator[c].equalsIgnoreCase("d")) k++;
                        break;
                    }
                }

                if(c >= operator.length) {
                    throw new FormatException(source);
                } else {
                    o = s.substring(0, (c = operator[c].length()));
                }
            } else {
                // Takes the longest run of digits and periods; a run such as 1..2 makes new Double
                // throw NumberFormatException, not FormatException.
                for(c = 1; c < s.length() && isNumberElement(s.charAt(c)); c++);
                o = new Double(s.substring(0, c));
            }

            st.push(o);
            b += c;
            s = source.substring(b);
        } while(!s.equals(""));

        // One slot per d/D token; doCalc fills them in evaluation order.
        this.results = new RollResult[k];

        return st;
    }

    /**
     * 数字として使う文字の場合はtrue
     */
    private boolean isNumberElement(char c) {
        if(!Character.isDigit(c) && c != '.') {
            return false;
        }

        return true;
    }

    /**
     * 逆ポーランド表記に変更します。
     */
    private Stack changeToRPN(Stack tokens)
            throws FormatException {
        Stack symbol = new Stack();
        // Used as an output list that doCalc reads from bottom to top; for 2d6+3 it ends as 2 6 d
        // 3 +.
        Stack result = new Stack();
        Object o;
        String clsName;
        String s;
        boolean change = true;

        try {
            for(Enumeration e = tokens.elements(); e.hasMoreElements();) {
                o = e.nextElement();
                clsName = o.getClass().toString();

                if(clsName.equals("class java.lang.String")) {
                    s = (String)o;
                    if(!s.equals("(")) {
                        if(change && s.equals("-")) { //- の前に何もないときは _ にして単項マイナスとして扱う
                            s = "_";
                            o = "_";
                        }
                        change = false;

                        // Moves operators of equal or higher priority to the output, so equal ones
                        // group left to right; a ( stops every operator because its priority is
                        // lowest.
                        while(!symbol.empty()) {
                            Object o2 = symbol.pop();

                            if(getPriority(o2) < getPriority(o)) {
                                symbol.push(o2);
                                break;
                            } else {
                                result.push(o2);
                            }
                        }
                    } else {
                        change = true; //(の直後に-が来たら単項マイナスとして扱う
                    }

                    if(s.equals(")")) {
                        // The loop above has already moved everything above the matching ( to the
                        // output, and this pop discards the ( itself; a ) with no ( empties the
                        // stack, and the failed pop is reported as FormatException.
                        o = symbol.pop();
                    } else {
                        symbol.push(o);
                    }
                } else {
                    result.push(o);
                    // A - after a number stays binary. change is also false after every operator
                    // except (, so in 2*-3 the - stays binary and doCalc runs out of operands,
                    // which gives FormatException.
                    change = false;
                }
            }

        } catch(Exception ex) {
            throw new FormatException(this.source);
        }

        // An unmatched ( ends up in the output and doCalc has no branch for it, so (2+3 evaluates
        // to 5.
        while(!symbol.empty()) {
            result.push(symbol.pop());
        }

        return result;
    }

    /**
     * 逆ポーランド表記された数式を評価します。
     */
    private double doCalc(Stack rpn)
            throws FormatException {
        Stack tmp = new Stack();
        Object o;
        String s;
        int count = 0;

        try {
            for(Enumeration e = rpn.elements(); e.hasMoreElements();) {
                o = e.nextElement();

                if(o.getClass().toString().equals("class java.lang.String")) {
                    s = (String)o;

                    if(s.equals("+")) {
                        tmp.push(new Double(((Number)tmp.pop()).doubleValue() + ((Number)tmp.pop()).doubleValue()));
                    } else if(s.equals("_")) {
                        tmp.push(new Double(-(((Number)tmp.pop()).doubleValue())));
                    } else if(s.equals("-")) {
                        // The right operand is popped first, so this computes left minus right:
                        // 5-2 gives -2+5 = 3.
                        tmp.push(new Double(-(((Number)tmp.pop()).doubleValue()) + ((Number)tmp.pop()).doubleValue()));
                    } else if(s.equals("*")) {
                        tmp.push(new Double(((Number)tmp.pop()).doubleValue() * ((Number)tmp.pop()).doubleValue()));
                    } else if(s.equals("/")) {
                        double a = ((Number)tmp.pop()).doubleValue();
                        a = ((Number)tmp.pop()).doubleValue() / a;
                        tmp.push(new Double(a));
                    } else if(s.equals("sin")) {
                        tmp.push(new Double(Math.sin(((Number)tmp.pop()).doubleValue())));
                    } else if(s.equals("cos")) {
                        tmp.push(new Double(Math.cos(((Number)tmp.pop()).doubleValue())));
                    } else if(s.equals("tan")) {
                        tmp.push(new Double(Math.tan(((Number)tmp.pop()).doubleValue())));
                    } else if(s.equals("log")) {
                        tmp.push(new Double(Math.log(((Number)tmp.pop()).doubleValue())));
                    } else if(s.equals("exp")) {
                        tmp.push(new Double(Math.exp(((Number)tmp.pop()).doubleValue())));
                    } else if(s.equals("^")) {
                        double a = ((Number)tmp.pop()).doubleValue();
                        tmp.push(new Double(Math.pow((((Number)tmp.pop()).doubleValue()), a)));
                    } else if(s.equalsIgnoreCase("d")) {
                        //サイをふりま〜す
                        int sides = ((Number)tmp.pop()).intValue();
                        int number = ((Number)tmp.pop()).intValue();
                        RollResult result = RollResult.valueOf(number+"d"+sides, this.rand);
                        tmp.push(result);
                        results[count] = result;
                        count++;
                    }
                } else {
                    tmp.push(o);
                }
            }
        } catch(EmptyStackException e) {
            // Only a missing operand becomes FormatException; other runtime exceptions, such as
            // RollResult rejecting the -2d6 produced by (-2)d6, pass through.
            throw new FormatException(source);
        }

        // 括弧だけの数式などで値が残らなければ書式の誤りとする
        if(tmp.empty()) {
            throw new FormatException(source);
        }
        // If more than one value is left, the top one is returned: (2)(3) gives 3.
        return ((Number)tmp.pop()).doubleValue();
    }

    /**
     * The array built by the last tokenize; null before any roll or eval.
     */
    public RollResult[] getResults(){
        return this.results;
    }

}
