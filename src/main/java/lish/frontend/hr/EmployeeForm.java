/*
 * Edit form for an Employee with four columns, laid out in the groups base, address, children and
 * employment. The employee number can be typed only on a new object; otherwise it is shown as
 * text. Two property updaters tie the name fields to the address. Whenever the first or last name
 * changes, both names are written into the employee's address, and that same address object is
 * handed back as the new address value.
 */
package lish.frontend.hr;

import lish.frontend.address.AddressObjectFormElement;
import lish.frontend.util.LisheaneFrontend;
import lish.model.address.Address;
import lish.model.hr.Employee;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TextFormElement;

public class EmployeeForm extends Form<Employee> {
	private Employee employee;

	public EmployeeForm(boolean editable, boolean newObject) {
		super(editable, 4, 100);

		group("base");
		Object number = newObject ? Employee.$.number : new TextFormElement(Employee.$.number);
		// notEmpty makes the last name required.
		line(notEmpty(Employee.$.lastName), Employee.$.firstName, Employee.$.gender, number);
		// Empty strings fill the unused cells so each line spans the four columns.
		line(Employee.$.dateBirth, Employee.$.nationality, "", "");

		group("address");
		line(new AddressObjectFormElement(Employee.$.address), "");
		StringFormElement phone = new StringFormElement(Employee.$.phone, 1);
		// The placeholder text is only a hint in the empty field, not a default value.
		LisheaneFrontend.setPlaceHolder(phone.getComponent(), "076 123 45 67");
		StringFormElement email = new StringFormElement(Employee.$.email, 1);
		LisheaneFrontend.setPlaceHolder(email.getComponent(), "name@example.com");
		line(phone, email);

		// The children group has no lines here.
		group("children");

		group("employment");
		line(Employee.$.from, Employee.$.to, "");
		line(Employee.$.employmentPercent, "", "", "");

		addDependency(Employee.$.firstName, new FirstNameAddressUpdater(), Employee.$.address);
		addDependency(Employee.$.lastName, new LastNameAddressUpdater(), Employee.$.address);
	}
	
	private static class LastNameAddressUpdater implements Form.PropertyUpdater<String, Address, Employee> {
		@Override
		public Address update(String lastName, Employee employee) {
			// The new last name comes from the argument and the first name from the employee.
			// employee.address must not be null, and it is changed in place.
			employee.address.setNames(employee.firstName, lastName);
			return employee.address;
		}
	}

	private static class FirstNameAddressUpdater implements Form.PropertyUpdater<String, Address, Employee> {
		@Override
		public Address update(String firstName, Employee employee) {
			// Mirrors the last-name updater: the new first name comes from the argument and the
			// last name from the employee.
			employee.address.setNames(firstName, employee.lastName);
			return employee.address;
		}
	}

	@Override
	public void setObject(Employee employee) {
		super.setObject(employee);
		this.employee = employee;
	}
}
