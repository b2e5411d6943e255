/*
 * Models an employee with personal data, an insurance number, an address, employment terms and
 * dependent children. Each child carries its own allowance type and amount. The display name, both
 * as a column and in rendered form, is built from the last and first name.
 */
package lish.model.hr;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.model.address.Address;
import lish.model.common.Dbo;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.StringUtils;

public class Employee extends Dbo implements Rendering {

	public static final Employee $ = Keys.of(Employee.class);

	public Integer id;

	@Size(60)
	@Searched
	@Width(70)
	@NotEmpty
	public String number;

	@Size(60)
	public String firstName;

	@Size(60)
	public String lastName;

	/**
	 * On the $ key object this returns a key for the computed column; on a real object it
	 * delegates to render.
	 */
	@Width(150)
	public String getName() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "name");
		} else {
			return render().toString();
		}
	}

	@Size(1)
	public String gender;

	public LocalDate dateBirth;

	@Size(2)
	public String nationality;

	@Size(2)
	@Comment("de, fr, en, etc.")
	public String language;

	public final Vn vn = new Vn();

	@Size(255)
	@Width(150)
	public String phone;

	@Size(255)
	@Width(150)
	public String email;

	public final Address address = new Address();

	public LocalDate from;

	public LocalDate to;

	/**
	 * Defaults to 100, full time, so a new record starts with a value for this required field.
	 */
	@NotEmpty
	public Integer employmentPercent = 100;

	@Decimal(2)
	public BigDecimal monthlyWage;

	public final List<Child> children = new ArrayList<>();

	public static class Child {
		public static final Child $ = Keys.of(Child.class);

		@Size(60)
		public String firstName;

		@Size(60)
		public String lastName;

		@Size(1)
		public String sex;

		public LocalDate dateBirth;

		public final Vn vn = new Vn();

		public AllowanceType allowanceType;

		@Decimal(2)
		public BigDecimal allowance;
	}

	public enum AllowanceType {
		// Familienzulagen
		allowance,
		// Ausbildungszulagen
		education
	}

	/**
	 * Gives lastName alone when firstName is null or empty, otherwise "lastName, firstName"; for
	 * example "A" and "B" give "A, B".
	 */
	@Override
	public CharSequence render() {
		return lastName
				+ (!StringUtils.isEmpty(firstName) ? ", " + firstName : "");
	}

}
