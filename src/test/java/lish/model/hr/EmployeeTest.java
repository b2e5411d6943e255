/*
 * Tests that an Employee with one child is stored under a number drawn for the Employee type and
 * read back with its name formats, a default employment percent and its social security number;
 * the second test checks Vn validation, where an empty number passes and a wrong check digit,
 * wrong prefix or letter each yield exactly one message. Login runs once before all tests.
 */
package lish.model.hr;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;

import lish.LisheaneTestSupport;
import lish.backend.common.NextNumberTransaction;
import lish.model.common.Numbering;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;

public class EmployeeTest {

	@BeforeAll
	public static void login() {
		LisheaneTestSupport.start();
		LisheaneTestSupport.loginDev();
	}

	@Test
	public void employeeWithChildrenIsSavedUnderItsNumber() {
		Employee employee = new Employee();
		// The number type is derived from the Employee class.
		employee.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.valueOf(Employee.class)));
		employee.firstName = "Lea";
		employee.lastName = "Meier";
		// setNames builds the address names from first and last name, in that order.
		employee.address.setNames(employee.firstName, employee.lastName);
		employee.vn.number = "756.1234.5678.97";
		employee.from = LocalDate.of(2024, 1, 1);
		employee.monthlyWage = new BigDecimal("5200.00");
		Employee.Child child = new Employee.Child();
		child.firstName = "Tim";
		child.allowanceType = Employee.AllowanceType.allowance;
		child.allowance = new BigDecimal("200.00");
		employee.children.add(child);
		// validate returns the list of problems; empty means valid.
		assertTrue(employee.vn.validate().isEmpty());

		Employee stored = Backend.read(Employee.class, Backend.insert(employee));
		assertEquals(employee.number, stored.number);
		assertEquals("Meier, Lea", stored.getName());
		assertEquals("Lea Meier", stored.address.names);
		// employmentPercent is not set by the test, so 100 is the default.
		assertEquals(100, stored.employmentPercent);
		assertEquals(1, stored.children.size());
		assertEquals("Tim", stored.children.get(0).firstName);
		assertEquals("756.1234.5678.97", stored.vn.render().toString());
	}

	@Test
	public void socialSecurityNumberIsChecked() {
		Vn vn = new Vn();
		// Digits without dots are accepted and rendered with dots in groups of 3, 4, 4 and 2.
		vn.number = "7561234567897";
		assertTrue(vn.validate().isEmpty());
		assertEquals("756.1234.5678.97", vn.render().toString());
		vn.number = "756.1234.5678.98";
		assertEquals(1, vn.validate().size(), "falsche Prüfziffer");
		vn.number = "757.1234.5678.97";
		assertEquals(1, vn.validate().size(), "muss mit 756 beginnen");
		vn.number = "756.1234.5678.9x7";
		assertEquals(1, vn.validate().size());
		vn.number = "";
		assertTrue(vn.validate().isEmpty(), "leer ist erlaubt");
	}
}
