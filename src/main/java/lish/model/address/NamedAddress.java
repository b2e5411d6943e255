/*
 * Pairs an optional label with an Address and renders both as one block of text.
 */
package lish.model.address;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

@Comment("Zusätzliche Adresse einer Person, z.B. Lieferadresse")
public class NamedAddress implements Rendering {

	public static final NamedAddress $ = Keys.of(NamedAddress.class);

	@Size(100)
	@Comment("Bezeichnung der Adresse, z.B. 'Lager' oder 'Ferienadresse'")
	public String addressName;

	public final Address address = new Address();

	@Override
	public CharSequence render() {
		StringBuilder s = new StringBuilder();
		// The label gets its own line only when present. Address.render then appends to the same
		// builder, so the address follows directly below it.
		if (!StringUtils.isEmpty(addressName)) {
			s.append(addressName).append('\n');
		}
		address.render(s);
		return s;
	}
}
