/*
 * Exercises the dice expression evaluator and the stamping of dice in chat lines. Both helpers use
 * seed 42, so the expected value of a dice term comes from rolling the same term with the same
 * seed.
 */
package jp.eldetor.math;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * ダイス式の計算（優先順位、単項マイナス、誤り）と、発言のダイスのスタンプと表示
 */
public class DiceTest {

	static double eval(String s) throws FormatException {
		return new Dice(42).eval(s);
	}

	static int dice(String s) {
		return RollResult.valueOf(s, 42L).intValue();
	}

	@Test
	void operatorsFollowTheirPrecedence() throws Exception {
		assertEquals(14, eval("2+3*4"));
		assertEquals(20, eval("(2+3)*4"));
		// Powers group from left to right here: (2^3)^2 = 64, not 2^9 = 512.
		assertEquals(64, eval("2^3^2"));
		assertEquals(2.5, eval("10/4"));
		// eval keeps the fraction that roll drops: 10/4 is 2.5 from eval and 2 from roll.
		assertEquals(2, new Dice(42).roll("10/4"));
		// _ is a unary minus, so 2*_3 = 2 × -3 = -6.
		assertEquals(-6, eval("2*_3"));
		assertEquals(-1, eval("(-1)"));
		assertEquals(dice("2d6") + 3, eval("2d6+3"));
		assertEquals(-dice("2d6"), eval("-2d6"));
		assertEquals(dice("2d6") / 2.0, eval("2d6/2"));
		// The count may itself be an expression: (1+1)d6 rolls the same as 2d6 with the same seed.
		assertEquals(dice("2d6"), eval("(1+1)d6"));
		assertEquals(dice("3d10") - 2, eval("3D10-2"));
	}

	@Test
	void malformedExpressionsAreFormatErrors() {
		// A missing count, spaces, a missing operand and unknown letters all fail, and the message
		// is 処理不能: followed by the input.
		for (String s : new String[] {"d6", "2 + 3", "3+", "x"}) {
			FormatException e = assertThrows(FormatException.class, () -> eval(s), s);
			assertEquals("処理不能:" + s, e.getMessage());
		}
		// A die with zero sides fails with IllegalArgumentException instead of FormatException.
		assertThrows(IllegalArgumentException.class, () -> eval("2d0"));
	}

	@Test
	void stampedDiceRenderTheSameRollsEverywhere() {
		String stamped = DiceScript.timeStamp("攻撃 [2d6+3] と [1d20]");
		assertTrue(stamped.matches("攻撃 \\[2d6\\+3:-?\\d+\\] と \\[1d20:-?\\d+\\]"), stamped);
		assertEquals("攻撃 [2d6+3] と [1d20]", DiceScript.killTimeStamp(stamped));
		RollResult r = RollResult.valueOf("2d6", new Random(12345));
		// The number after the colon seeds the roll: [2d6+3:12345] rolls 2d6 with Random(12345)
		// and renders the rolls as CSV in brackets, then +3= and the total.
		assertEquals("2d6[" + r.resultToCSV() + "]+3=" + (r.intValue() + 3), DiceScript.perseDiceRoll("[2d6+3:12345]"));
		assertEquals(DiceScript.perseDiceRoll("[2d6+3:12345]"), DiceScript.perseDiceRoll("[2d6+3:12345]"));
		// An expression that cannot be parsed renders as DICE_ERROR[expr], without the seed.
		assertEquals("DICE_ERROR[2d6+]", DiceScript.perseDiceRoll("[2d6+:1]"));
		String[] parts = DiceScript.splitDiceFormat("a [1d6:7] b");
		assertArrayEquals(new String[] {"a ", "[1d6:7]", " b"}, parts);
	}
}
