/*
 * Opens a new business year through the inherited editor, and only while every existing business
 * year has a closing transaction. The new year starts the day after the latest stored year ends,
 * or on the first of January of the current year, and its accounts carry the balances as of the
 * day before that start. VAT method and UID are asked for only while no VAT method exists. Saving
 * runs OpenBusinessYearTransaction, which checks the preconditions again, books the opening
 * entries and recomputes the balances.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.util.List;
import java.util.Objects;

import lish.backend.finance.AccountSaldoSumTransaction;
import lish.backend.finance.AccountSaldoTransaction;
import lish.backend.finance.AccountTransaction;
import lish.frontend.util.FormElementList;
import lish.frontend.util.UidFormElement;
import lish.model.admin.Settings;
import lish.model.admin.UidUtils;
import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;
import lish.model.finance.VatMethod;

import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.SaveTransaction;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.DateUtils;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public class BusinessYearCreator extends BusinessYearEditor {
	private boolean noExistingVatMethod;

	public BusinessYearCreator() {
		super();
		// the start page asks isEnabled() without a selection
		setEnabled(noOpenBusinessYear());
	}

	/**
	 * Der Button wird nur freigeschaltet, wenn neue Geschäftsjahre eröffnet
	 * werden können. Es können keine neuen Geschäftsjahre angelegt werden,
	 * solange ein existierendes Geschäftsjahr nicht abgeschlossen ist.
	 */
	@Override
	public void selectionChanged(BusinessYear businessYear) {
		setEnabled(noOpenBusinessYear());
	}

	private boolean noOpenBusinessYear() {
		// True when there are no business years at all or all of them have a closeTrx.
		return Codes.get(BusinessYear.class).stream().anyMatch(b -> b.closeTrx == null) == false;
	}

	@Override
	public void run() {
		if (noOpenBusinessYear()) {
			// Set before super.run() so that the later calls to createObject, buildVat and
			// validate read the current state.
			noExistingVatMethod = Codes.get(VatMethod.class).isEmpty();
			super.run();
		} else {
			Frontend.showMessage("Es existiert bereits ein laufendes Geschäftsjahr");
			setEnabled(isEnabled());
		}
	}

	@Override
	protected BusinessYear createObject() {
		initLastBusinessYearEnd();

		businessYear = new BusinessYear();
		businessYear.start = lastBusinessYearEnd != null ? lastBusinessYearEnd.plusDays(1) : LocalDate.of(Year.now().getValue(), 1, 1);
		// The end is one year after the start, minus one day, so a start on the first of a month
		// ends on the last day of the month before, a year later.
		businessYear.end = businessYear.start.plusYears(1).minusDays(1);
		businessYear.name = getName(businessYear.start, businessYear.end, "");
		businessYear.closeTrx = null;
		businessYear.businessYearEditMode = BusinessYear.BusinessYearEditMode.einzelfirmaVereinfacht;
		init(businessYear);
		setSaldoFrom(businessYear.accounts, businessYear.start);
		if (noExistingVatMethod) {
			businessYear.uid = Settings.get().uid;
		}
		return businessYear;
	}

	@Override
	protected void initLastBusinessYearEnd() {
		// Sorting by end in descending order makes the first result the most recently ending year.
		BusinessYear lastBusinessYear = Backend.findFirst(BusinessYear.class, By.all().order(BusinessYear.$.end, false));
		lastBusinessYearEnd = lastBusinessYear != null ? lastBusinessYear.end : null;
	}

	public static void setSaldoFrom(List<Account> accounts, LocalDate date) {
		accounts.stream().forEach(a -> {
			// Balances are taken as of the day before the given date, which is the closing state
			// carried into the new year; the currency balance is read only for accounts outside
			// the tenant currency.
			a.saldo = Backend.execute(new AccountSaldoTransaction(a, date.minusDays(1), false));
			if (!a.isTenantCurrency()) {
				a.saldoCcy = Backend.execute(new AccountSaldoTransaction(a, date.minusDays(1), true));
			}
		});
	}

	private List<AccountTrx> getLastClosingTrxs() {
		// Finds the closing bookings dated on the close date of the latest closed year, leaving
		// out those with a storno entry of the same id.
		BusinessYear lastClosedBusinessYear = Backend.findFirst(BusinessYear.class, By.field(BusinessYear.$.closeTrx, FieldOperator.notEqual, null).order(BusinessYear.$.end, false).limit(1));

		if (lastClosedBusinessYear != null) {
			LocalDate closingDate = Objects.requireNonNull(lastClosedBusinessYear.closeTrx.date);
			List<AccountTrx> closingTrxs = Backend.find(AccountTrx.class, By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.closing).and(By.field(AccountTrx.$.date, closingDate)));
			return closingTrxs.stream().filter(trx -> Backend.count(AccountStornoTrx.class, By.field(AccountStornoTrx.$.id, trx.id)) == 0L).toList();
		}

		return null;
	}

	@Override
	protected Form<BusinessYear> createForm() {
		Form<BusinessYear> form = super.createForm();

		form.addDependency(BusinessYear.$.start, (start, businessYear) -> {
			return getName(start, businessYear.end, businessYear.name);
		}, BusinessYear.$.name);

		form.addDependency(BusinessYear.$.end, (end, businessYear) -> {
			return getName(businessYear.start, end, businessYear.name);
		}, BusinessYear.$.name);

		return form;
	}

	private String getName(LocalDate start, LocalDate end, String name) {
		// The standard name replaces the current one only while start is valid and end is not
		// invalid; otherwise the name typed so far is kept.
		return InvalidValues.isValid(start) && !InvalidValues.isInvalid(end) ? BusinessYear.getStandardName(start, end) : name;
	}

	// MWST-Methode und UID werden nur erfasst, solange noch keine MWST-Methode existiert
	@Override
	protected void buildVat(Form<BusinessYear> form) {
		if (noExistingVatMethod) {
			form.group("vat");
			form.setIgnoreCaption(false);
			FormElementList line = new FormElementList();
			line.add(BusinessYear.$.vatMethodType, 4).add("", 2).add(new UidFormElement(BusinessYear.$.uid), 4).add("", 12);
			form.line(line.toArray());
		}
	}

	@Override
	protected void validate(BusinessYear businessYear, List<ValidationMessage> validationMessages) {
		super.validate(businessYear, validationMessages);
		// TODO: start < end?
		// TODO: start > existing businessYear end?
		if (noExistingVatMethod) {
			Validation.validateNotEmpty(businessYear, validationMessages, BusinessYear.$.vatMethodType);
			if (businessYear.hasVatMethod()) {
				Validation.validateNotEmpty(businessYear, validationMessages, BusinessYear.$.uid);
				if (!StringUtils.isEmpty(businessYear.uid)) {
					UidUtils.validate(BusinessYear.$.uid, businessYear.uid, true, validationMessages);
				}
			}
		}
	}

	@Override
	protected BusinessYear save(BusinessYear businessYear) {
		return Backend.execute(new OpenBusinessYearTransaction(businessYear));
	}

	@Override
	protected void finished(BusinessYear result) {
		super.finished(result);
		fireChange();
	}

	public static void createOpening(BusinessYear businessYear, Account account, BigDecimal saldo, Account openingAccount, boolean activeBalanceAccount) {
		AccountTrx accountTrx = new AccountTrx();
		accountTrx.type = AccountTrx.AccountTrxType.opening;
		accountTrx.date = businessYear.start;
		// saldo is signed (positive in Soll): a positive saldo is booked on the Soll side, any
		// other on the Haben side with the amount negated, so the amount stays positive.
		if (saldo.signum() > 0) {
			accountTrx.amount = saldo;
			accountTrx.sollAccount = account;
			accountTrx.habenAccount = openingAccount;
		} else {
			// Example: a saldo of -500 books 500 from the opening account to this account.
			accountTrx.amount = saldo.negate();
			accountTrx.sollAccount = openingAccount;
			accountTrx.habenAccount = account;
		}
		new AccountTransaction(accountTrx).execute();
	}

	public static class OpenBusinessYearTransaction extends SaveTransaction<BusinessYear> {
		private static final long serialVersionUID = 1L;

		/**
		 * If the non-group start number were 1000, balance accounts would be 1000 to 2999 and
		 * profit/loss accounts 3000 and above.
		 */
		public static final Criteria BALANCE_ACCOUNTS = By.field(Account.$.number, FieldOperator.greaterOrEqual, Account.get().getNonGroupAccountNumberStart())
				.and(By.field(Account.$.number, FieldOperator.less, Account.get().getNonGroupAccountNumberStart() * 3));

		public static final Criteria PROFIT_LOSS_ACCOUNTS = By.field(Account.$.number, FieldOperator.greaterOrEqual, Account.get().getNonGroupAccountNumberStart() * 3);

		public OpenBusinessYearTransaction(BusinessYear object) {
			super(object);
		}

		@Override
		public BusinessYear execute() {
			// Checked again inside the transaction, because the button state in the frontend may
			// be outdated by the time this runs.
			if (repository().count(BusinessYear.class, By.field(BusinessYear.$.closeTrx, null)) > 0) {
				throw new IllegalStateException("Es existiert bereits ein nicht abgeschlossenes Geschäftsjahr");
			}

			BusinessYear businessYear = getUnwrapped();

			if (businessYear.closeTrx != null) {
				throw new IllegalArgumentException("Bei Geschäftsjahr Eröffnung darf Abschlussbuchung nicht gesetzt sein: " + businessYear.closeTrx.id + " / " + DateUtils.format(businessYear.closeTrx.date));
			}

			businessYear.id = (Integer) insert(businessYear);
			Account openingAccount = Account.get().opening;

			if (businessYear.accounts != null) {
				BigDecimal sum = BigDecimal.ZERO;
				for (Account account : businessYear.accounts) {
					// The signed saldos of all submitted accounts must add up to zero before
					// anything is booked.
					sum = sum.add(account.saldo);
				}
				if (sum.signum() != 0) {
					throw new IllegalArgumentException("Aktiven/Passiven müssen sich bei Geschäftsjahreröffnung ausgleichen. Abweichung: " + sum);
				}

				for (Account account : businessYear.accounts) {
					// The stored account decides whether it is a group or a balance account. An
					// opening entry with the submitted saldo is booked only when that saldo
					// differs from the stored one.
					Account balanceAccount = read(Account.class, account.id);
					if (balanceAccount != null) {
						if (balanceAccount.isGroup) {
							continue;
						}
						if (balanceAccount.isBalance() == false) {
							throw new IllegalStateException("Eröffnungssaldo kann nur für Bilanzkonten gesetzt werden, nicht für id:" + account.id + " / nr:" + account.number);
						}
						if (balanceAccount.saldo.compareTo(account.saldo) != 0) {
							createOpening(businessYear, balanceAccount, account.saldo, openingAccount, balanceAccount.getFirstDigit() == 1);
						}
					} else {
						throw new IllegalArgumentException("Unbekanntes Konto id:" + account.id + " / nr:" + account.number);
					}
				}
			}

			// Each opening entry books against the opening account, so its overall saldo must come
			// back to zero.
			BigDecimal saldo = new AccountSaldoTransaction(openingAccount, null, false).execute();
			if (saldo.signum() != 0) {
				throw new IllegalStateException("Eröffnungskonto muss nach allen Eröffnungsbuchungen wieder Saldo 0 haben");
			}

			// A VatMethod is created only when none exists yet; it starts with the new year, and
			// invoices and bills are updated from that date.
			if (businessYear.hasVatMethod() && count(VatMethod.class, By.ALL) == 0L) {
				VatMethod vatMethod = new VatMethod();
				vatMethod.vatMethodType = businessYear.vatMethodType;
				vatMethod.from = businessYear.start;
				insert(vatMethod);
				new VatMethodTablePage.UpdateInvoiceAndBillTransaction(vatMethod.from).execute();
			}

			if (!StringUtils.isEmpty(businessYear.uid)) {
				Settings settings = Settings.get();
				settings.uid = businessYear.uid;
				update(settings);
			}

			// Profit and loss accounts are recomputed from the new start, so they hold only the
			// new year's movements; then all saldos are recalculated.
			updateProfitLossAccounts(repository(), businessYear.start);
			new RecalculateSaldosTransaction().execute();

			return businessYear;
		}

		public static void updateProfitLossAccounts(Repository repository, LocalDate from) {
			List<Account> profitLossAccounts = repository.find(Account.class, PROFIT_LOSS_ACCOUNTS);
			for (Account account : profitLossAccounts) {
				// The unchanged copy lets the code write, and update the group of, only those
				// accounts whose saldo actually changed.
				Account accountUnchanged = CloneHelper.clone(account);
				account.saldo = new AccountSaldoSumTransaction(account, from, null, false).execute();
				if (!StringUtils.equals(account.currency, Settings.get().currency)) {
					account.saldoCcy = new AccountSaldoSumTransaction(account, from, null, true).execute();
				}
				if (!EqualsHelper.equals(account, accountUnchanged)) {
					repository.update(account);
					// The group number is the account number divided by ten; for example, account
					// 3400 updates group 340.
					AccountTransaction.updateGroupSaldo(repository, account.number / 10);
				}
			}
		}

	}

}
