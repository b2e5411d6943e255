/*
 * Lists all employees with number, name, contact data and employment period. A row is edited in an
 * EmployeeForm that receives the page's editable and new-object flags.
 */
package lish.frontend.hr;

import java.util.List;

import lish.model.hr.Employee;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.repository.query.By;

public class EmployeeTablePage extends SimpleTableEditorPage<Employee> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { Employee.$.number, Employee.$.getName(), Employee.$.phone, Employee.$.email, Employee.$.from, Employee.$.to };
	}

	@Override
	protected List<Employee> load() {
		return Backend.find(Employee.class, By.ALL);
	}

	@Override
	protected Form<Employee> createForm(boolean editable, boolean newObject) {
		return new EmployeeForm(editable, newObject);
	}
}
