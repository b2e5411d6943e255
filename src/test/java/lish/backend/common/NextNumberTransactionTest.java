/*
 * Draws numbers from NextNumberTransaction and checks that they are consecutive and that the
 * Numbering counter moves past them.
 */
package lish.backend.common;

import static org.junit.jupiter.api.Assertions.*;

import lish.LisheaneTestSupport;
import lish.model.common.Numbering;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class NextNumberTransactionTest {

	@Test
	public void numbersFollowEachOtherAndTheCounterShowsTheNextOne() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
		String first = Backend.execute(new NextNumberTransaction(Numbering.NumberType.relocation));
		String second = Backend.execute(new NextNumberTransaction(Numbering.NumberType.relocation));
		assertTrue(first.matches("RL-\\d+"), first);
		// substring(3) strips "RL-": if RL-41 and RL-42 are drawn, the counter must stand at 43.
		int number = Integer.parseInt(first.substring(3));
		assertEquals("RL-" + (number + 1), second);
		Numbering numbering = Backend.find(Numbering.class, By.field(Numbering.$.type, Numbering.NumberType.relocation)).get(0);
		assertEquals(number + 2, numbering.nextNumber, "der Zähler steht auf der nächsten freien Nummer");

		// Employee numbers carry no prefix, so the result is digits only.
		assertTrue(Backend.execute(new NextNumberTransaction(Numbering.NumberType.employee)).matches("\\d+"), "ohne Präfix nur die Zahl");
	}
}
