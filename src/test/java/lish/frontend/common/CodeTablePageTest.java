/*
 * Tests the code table pages: the list of code classes, deactivating and reactivating a code,
 * validation of numbering prefixes, and the VAT value create dialog. Codes are not deleted. The
 * deactivate and activate actions receive their selection through selectionChanged and are then
 * run. The numbering test changes a shared numbering and resets its prefix in a finally block.
 */
package lish.frontend.common;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lish.LisheaneTestSupport;
import lish.backend.common.NextNumberTransaction;
import lish.frontend.finance.VatValueTablePage;
import lish.frontend.person.PersonRelationTypeTablePage;
import lish.model.common.CodeClass;
import lish.model.common.Numbering;
import lish.model.finance.VatValue;
import lish.model.person.PersonRelationType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.validation.ValidationMessage;

public class CodeTablePageTest {

	@BeforeAll
	public static void login() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
	}

	@Test
	public void codesPageOffersTheCodeTables() {
		List<CodeClass> codeClasses = new CodesTablePage().load();
		List<String> ids = codeClasses.stream().map(c -> c.id).collect(Collectors.toList());
		// Only these code classes are required; more may be listed.
		assertTrue(ids.containsAll(List.of("PersonRelationType", "Numbering", "VatValue", "BusinessYear")), ids.toString());
		// Every code class must lead to a page.
		assertTrue(codeClasses.stream().allMatch(c -> c.getPage() != null));
	}

	@Test
	public void deactivatedCodeIsNoLongerOffered() {
		PersonRelationType type = new PersonRelationType();
		// A random suffix keeps the name unique, since codes are never deleted.
		type.name = "Patin " + UUID.randomUUID();
		type = Backend.read(PersonRelationType.class, Backend.insert(type));
		String name = type.name;

		PersonRelationTypeTablePage page = new PersonRelationTypeTablePage();
		assertTrue(page.load().stream().anyMatch(t -> t.name.equals(name)));
		// Lookup by name finds only active codes, as the assertions after deactivation show.
		assertTrue(PersonRelationType.getPersonRelationType(name).isPresent());

		CodeTablePage.DeactivateTableAction<PersonRelationType> deactivate = new CodeTablePage.DeactivateTableAction<>();
		// The action works on the selection passed here, and run then deactivates it.
		deactivate.selectionChanged(List.of(type));
		deactivate.run();
		assertFalse(Backend.read(PersonRelationType.class, type.id).active);
		assertFalse(PersonRelationType.getPersonRelationType(name).isPresent(), "deaktivierte Bezeichnung wird nicht mehr angeboten");
		// The table still lists the deactivated code.
		assertTrue(page.load().stream().anyMatch(t -> t.name.equals(name)), "Codes werden nicht gelöscht, nur deaktiviert");

		CodeTablePage.ActivateTableAction<PersonRelationType> activate = new CodeTablePage.ActivateTableAction<>();
		// The activate action gets a freshly read copy that holds the stored inactive state.
		activate.selectionChanged(List.of(Backend.read(PersonRelationType.class, type.id)));
		activate.run();
		assertTrue(PersonRelationType.getPersonRelationType(name).isPresent());
	}

	@Test
	public void numberingPrefixMustBeWellFormedAndUnique() {
		NumberingTablePage page = new NumberingTablePage();
		List<Numbering> numberings = page.load();
		// There is one numbering per number type.
		assertEquals(Numbering.NumberType.values().length, numberings.size());
		Numbering employee = numberings.stream().filter(n -> n.type == Numbering.NumberType.employee).findFirst().get();
		Numbering relocation = numberings.stream().filter(n -> n.type == Numbering.NumberType.relocation).findFirst().get();
		String originalPrefix = employee.prefix;
		try {
			// A lowercase prefix and a prefix with four letters each give one message. MA- passes.
			employee.prefix = "ma-";
			assertEquals(1, employee.validate().size());
			employee.prefix = "MABC-";
			assertEquals(1, employee.validate().size());
			employee.prefix = "MA-";
			// validate returns null, not an empty list, when nothing is wrong.
			assertNull(employee.validate());
			employee = Backend.save(employee);

			List<ValidationMessage> messages = new ArrayList<>();
			page.validate(employee, false, messages);
			// Page validation compares the prefix with those of the other numberings, so the saved
			// employee numbering does not count as its own duplicate.
			assertEquals(List.of(), messages, "die eigene Numerierung ist kein Duplikat");
			relocation.prefix = "MA-";
			// The same list is reused. It was empty before, so its single message is the duplicate
			// prefix on relocation.
			page.validate(relocation, false, messages);
			assertEquals(1, messages.size(), "Präfix schon vergeben");

			// The next number is the prefix followed by the counter, for example MA- and 7 give
			// MA-7, and the counter then goes up by one.
			Integer next = Backend.read(Numbering.class, employee.id).nextNumber;
			assertEquals("MA-" + next, Backend.execute(new NextNumberTransaction(Numbering.NumberType.employee)));
			assertEquals(next + 1, Backend.read(Numbering.class, employee.id).nextNumber);
		} finally {
			// The stored numbering is read again, so the counter advanced above is kept and only
			// the prefix is reset.
			Numbering restore = Backend.read(Numbering.class, employee.id);
			restore.prefix = originalPrefix;
			Backend.save(restore);
		}
	}

	@Test
	public void newVatValueWithoutRateIsNotSaved() {
		// wie "MWST-Satz erstellen" mit Datum und Prozent, aber ohne Satz
		List<Page.Dialog> dialogs = LisheaneTestSupport.dialogsOf(() -> new VatValueTablePage() {
			@Override
			protected VatValue createObject() {
				VatValue vatValue = super.createObject();
				vatValue.from = LocalDate.now();
				vatValue.percent = BigDecimal.ONE;
				return vatValue;
			}
		}.getTableActions().get(0).run());
		// The dialog is an Editor, and its save action stays disabled while no rate is chosen.
		assertFalse(((Editor<?, ?>) dialogs.get(0)).getSaveAction().isEnabled(), "Ok erst mit gewähltem Satz");
	}
}
