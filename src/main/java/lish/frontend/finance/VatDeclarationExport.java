/*
 * Exports a VAT declaration for a chosen period as an XML file. The editor proposes the previous
 * quarter and takes the uid and name from Settings, and validate checks that the period does not
 * end before it starts. On save, VatDeclarationExportTransaction runs on the backend: it fills in
 * the amounts with VatDeclarationLoader, writes the file into the out directory through write, and
 * returns the file name as the editor's result. write emits generalInformation,
 * turnoverComputation and effectiveReportingMethod in that order, all under one prefix and
 * namespace, and the helper element leaves out every null value.
 */
package lish.frontend.finance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.IsoFields;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import lish.backend.finance.VatDeclarationLoader;
import lish.backend.sync.FileUtil;
import lish.model.admin.Settings;
import lish.model.finance.vatdeclaration.FormOfReporting;
import lish.model.finance.vatdeclaration.GrossOrNet;
import lish.model.finance.vatdeclaration.TurnoverTaxRate;
import lish.model.finance.vatdeclaration.VatDeclaration;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

/**
 * Erstellt die MwSt-Abrechnung (effektive Methode) einer Periode als XML-Datei nach eCH-0217 im
 * Export-Verzeichnis. Die Beträge liefert der VatDeclarationLoader aus den Buchungen.
 */
public class VatDeclarationExport extends Editor<VatDeclaration, String> {

	public static final String NAMESPACE = "http://www.ech.ch/xmlns/eCH-0217/1";
	private static final String PREFIX = "eCH-0217";

	@Override
	protected VatDeclaration createObject() {
		VatDeclaration vatDeclaration = new VatDeclaration();
		// Vorschlag: das letzte abgeschlossene Quartal
		LocalDate startOfQuarter = LocalDate.now().with(IsoFields.DAY_OF_QUARTER, 1);
		vatDeclaration.generalInformation.reportingPeriodFrom = startOfQuarter.minusMonths(3);
		vatDeclaration.generalInformation.reportingPeriodTill = startOfQuarter.minusDays(1);
		vatDeclaration.generalInformation.uid = Settings.get().uid;
		vatDeclaration.generalInformation.organisationName = Settings.get().name;
		return vatDeclaration;
	}

	@Override
	protected Form<VatDeclaration> createForm() {
		Form<VatDeclaration> form = new Form<>(2);
		form.line(VatDeclaration.$.generalInformation.reportingPeriodFrom, VatDeclaration.$.generalInformation.reportingPeriodTill);
		form.line(VatDeclaration.$.generalInformation.formOfReporting, VatDeclaration.$.effectiveReportingMethod.grossOrNet);
		form.line(VatDeclaration.$.generalInformation.uid, VatDeclaration.$.generalInformation.organisationName);
		return form;
	}

	@Override
	protected void validate(VatDeclaration vatDeclaration, List<ValidationMessage> validationMessages) {
		LocalDate from = vatDeclaration.generalInformation.reportingPeriodFrom;
		LocalDate till = vatDeclaration.generalInformation.reportingPeriodTill;
		// A one-day period, with till equal to from, is accepted; only a till strictly before from
		// is flagged, and the message goes on the till field. Empty or invalid-marked dates are
		// not compared.
		if (from != null && till != null && InvalidValues.isValid(from) && InvalidValues.isValid(till) && till.isBefore(from)) {
			validationMessages.add(Validation.createInvalidValidationMessage(VatDeclaration.$.generalInformation.reportingPeriodTill));
		}
	}

	@Override
	protected String save(VatDeclaration vatDeclaration) {
		return Backend.execute(new VatDeclarationExportTransaction(vatDeclaration));
	}

	/**
	 * Lädt die Abrechnung und schreibt sie in das Export-Verzeichnis.
	 *
	 * @return der Name der geschriebenen Datei
	 */
	public static record VatDeclarationExportTransaction(VatDeclaration vatDeclaration) implements Transaction<String> {

		@Override
		public String execute() {
			// The file is written from the loaded declaration, which carries the computed amounts,
			// not from the object the form edited.
			VatDeclaration loaded = new VatDeclarationLoader(vatDeclaration).execute();
			// LocalDate concatenates in ISO form, giving mwst_<from>_<till>.xml with yyyy-MM-dd
			// dates. Exporting the same period again replaces the earlier file, because
			// FileOutputStream truncates an existing file.
			String name = "mwst_" + loaded.generalInformation.reportingPeriodFrom + "_" + loaded.generalInformation.reportingPeriodTill + ".xml";
			File file = new File(FileUtil.FileCategory.out.getDirectory(true).get(), name);
			try (OutputStream out = new FileOutputStream(file)) {
				write(loaded, out);
			} catch (IOException | XMLStreamException x) {
				// Checked I/O and XML errors are wrapped in an unchecked exception so they can
				// leave execute, which declares none.
				throw new RuntimeException("MwSt-Abrechnung konnte nicht geschrieben werden", x);
			}
			return name;
		}
	}

	public static void write(VatDeclaration vatDeclaration, OutputStream out) throws XMLStreamException {
		// The writer's encoding and the encoding named in the XML declaration must match; both are
		// UTF-8 here.
		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, StandardCharsets.UTF_8.name());
		w.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0");
		// The prefix is bound here and declared once on the root element by writeNamespace, and
		// every child element reuses it.
		w.setPrefix(PREFIX, NAMESPACE);
		w.writeStartElement(PREFIX, "VATDeclaration", NAMESPACE);
		w.writeNamespace(PREFIX, NAMESPACE);

		VatDeclaration.GeneralInformation general = vatDeclaration.generalInformation;
		w.writeStartElement(PREFIX, "generalInformation", NAMESPACE);
		if (!StringUtils.isEmpty(general.uid)) {
			// Non-alphanumeric separators are stripped and the rest is split after three
			// characters, e.g. "ABC-123.456.789" becomes category ABC and id 123456789. With three
			// or fewer characters, all of them go to the category and the id is empty.
			String uid = general.uid.replaceAll("[^A-Za-z0-9]", "");
			w.writeStartElement(PREFIX, "uid", NAMESPACE);
			element(w, "uidOrganisationIdCategorie", uid.length() > 3 ? uid.substring(0, 3) : uid);
			element(w, "uidOrganisationId", uid.length() > 3 ? uid.substring(3) : "");
			w.writeEndElement();
		}
		element(w, "organisationName", general.organisationName);
		// Nanoseconds are dropped so the timestamp ends at whole seconds.
		element(w, "generationTime", LocalDateTime.now().withNano(0).toString());
		element(w, "reportingPeriodFrom", general.reportingPeriodFrom);
		element(w, "reportingPeriodTill", general.reportingPeriodTill);
		// 1: vereinbarte Entgelte, 2: vereinnahmte Entgelte
		element(w, "formOfReporting", general.formOfReporting == FormOfReporting.Vereinnahmt ? "2" : "1");
		w.writeEndElement();

		VatDeclaration.TurnoverComputation turnover = vatDeclaration.turnoverComputation;
		w.writeStartElement(PREFIX, "turnoverComputation", NAMESPACE);
		element(w, "totalConsideration", turnover.totalConsideration);
		element(w, "suppliesToForeignCountries", turnover.suppliesToForeignCountries);
		element(w, "suppliesAbroad", turnover.suppliesAbroad);
		element(w, "transferNotificationProcedure", turnover.transferNotificationProcedure);
		element(w, "suppliesExemptFromTax", turnover.suppliesExemptFromTax);
		element(w, "reductionOfConsideration", turnover.reductionOfConsideration);
		w.writeEndElement();

		VatDeclaration.EffectiveReportingMethod effective = vatDeclaration.effectiveReportingMethod;
		w.writeStartElement(PREFIX, "effectiveReportingMethod", NAMESPACE);
		// 1: Netto (exklusive MwSt), 2: Brutto (inklusive MwSt)
		element(w, "grossOrNet", effective.grossOrNet == GrossOrNet.Brutto ? "2" : "1");
		element(w, "opted", effective.opted);
		// One suppliesPerTaxRate block is written per rate, in list order; an empty list writes
		// none.
		for (TurnoverTaxRate rate : effective.suppliesPerTaxRate) {
			w.writeStartElement(PREFIX, "suppliesPerTaxRate", NAMESPACE);
			element(w, "taxRate", rate.taxRate);
			element(w, "turnover", rate.turnover);
			w.writeEndElement();
		}
		element(w, "inputTaxMaterialAndServices", effective.inputTaxMaterialAndServices);
		element(w, "inputTaxInvestments", effective.inputTaxInvestments);
		w.writeEndElement();

		w.writeEndElement();
		w.writeEndDocument();
		w.flush();
		// Closing an XMLStreamWriter does not close the underlying stream, so the caller's try
		// block still closes out.
		w.close();
	}

	private static void element(XMLStreamWriter w, String name, Object value) throws XMLStreamException {
		// A null value produces no element at all, so optional fields are left out of the XML
		// instead of appearing empty.
		if (value == null) {
			return;
		}
		w.writeStartElement(PREFIX, name, NAMESPACE);
		// toPlainString avoids exponent notation, so a BigDecimal of 1E+3 is written as 1000.
		// Other values use toString, which gives ISO dates for LocalDate.
		w.writeCharacters(value instanceof BigDecimal b ? b.toPlainString() : value.toString());
		w.writeEndElement();
	}
}
