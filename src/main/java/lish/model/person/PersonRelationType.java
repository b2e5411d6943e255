/*
 * Defines a kind of relation between two persons as a code. Each side can be restricted to a
 * person or a company, the relation can be marked as having no direction, and the description can
 * be marked forbidden. getPersonRelationType finds the active type by its description, and the two
 * validWith methods check a concrete pair against the restrictions.
 */
package lish.model.person;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.model.common.Code;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

public class PersonRelationType extends Code implements Validation {

    public enum PersonRelationRestriction {
        person, company
    }

    public static final PersonRelationType $ = Keys.of(PersonRelationType.class);

    public Integer id;

    @Comment("null -> keine Restriction")
    @Width(150)
    public PersonRelationRestriction restrictionFrom;

    @Comment("null -> keine Restriction")
    @Width(150)
    public PersonRelationRestriction restrictionTo;

    @NotEmpty
    @Comment("true -> Beziehung hat keine Richtung")
    @Width(150)
    public Boolean equivalent = false;
    
    @NotEmpty
    @Comment("true -> Diese Bezeichnung sollte nicht verwendet werden. Z.B. kann 'Sohn' verboten werden, damit immer 'Vater' verwendet wird")
    @Width(150)
    public Boolean forbidden = false;

    /**
     * Matches the exact name among active codes only; if several codes share the name, findAny may
     * return any of them.
     */
    public static Optional<PersonRelationType> getPersonRelationType(String relationDescription) {
        return Codes.get(PersonRelationType.class).stream().filter(c -> c.isActive() && StringUtils.equals(relationDescription, c.name)).findAny();
    }

    /**
     * relationIsFrom decides which flag belongs to which side. True puts isCompany on the from
     * side and relationPersonFromIsCompany on the to side; false swaps them. The chosen flags are
     * unboxed, so they must not be null. Example: with restrictionFrom person, relationIsFrom true
     * and isCompany true, the from side is a company, so the result is false.
     */
    public boolean validWith(Boolean relationIsFrom, Boolean isCompany, Boolean relationPersonFromIsCompany) {
        Boolean personFromIsCompany = relationIsFrom ? isCompany : relationPersonFromIsCompany;
        Boolean personToIsCompany = relationIsFrom ? relationPersonFromIsCompany : isCompany;
        boolean invalid = (restrictionTo == PersonRelationRestriction.company) && !(personToIsCompany);
        invalid |= (restrictionTo == PersonRelationRestriction.person) && (personToIsCompany);
        invalid |= (restrictionFrom == PersonRelationRestriction.company) && !(personFromIsCompany);
        invalid |= (restrictionFrom == PersonRelationRestriction.person) && (personFromIsCompany);
        return !invalid;
    }

    /**
     * Ignores direction. A needed kind must appear on at least one side, and a kind is excluded
     * only when both restrictions demand the other kind. Example: with restrictionFrom person,
     * restrictionTo company and flags true and false, both kinds are present, so the result is
     * true. A null flag counts as neither kind.
     */
    public boolean validWith(Boolean isCompany1, Boolean isCompany2) {
        boolean isPerson1 = Boolean.FALSE.equals(isCompany1);
        boolean isPerson2 = Boolean.FALSE.equals(isCompany2);
        boolean companyNeeded = (restrictionTo == PersonRelationRestriction.company) || (restrictionFrom == PersonRelationRestriction.company);
        boolean personNeeded = (restrictionTo == PersonRelationRestriction.person) || (restrictionFrom == PersonRelationRestriction.person);
        boolean personForbidden = (restrictionTo == PersonRelationRestriction.company) && (restrictionFrom == PersonRelationRestriction.company);
        boolean companyForbidden = (restrictionTo == PersonRelationRestriction.person) && (restrictionFrom == PersonRelationRestriction.person);
        if (personNeeded && !isPerson1 && !isPerson2)
            return false;
        if (personForbidden && (isPerson1 || isPerson2))
            return false;
        boolean c1 = Boolean.TRUE.equals(isCompany1);
        boolean c2 = Boolean.TRUE.equals(isCompany2);
        if (companyNeeded && !c1 && !c2)
            return false;
        if (companyForbidden && (c1 || c2))
            return false;
        return true;
    }

    /**
     * An equivalent relation must restrict both sides equally. Returns null, not an empty list,
     * when there is nothing to report.
     */
    @Override
    public List<ValidationMessage> validate() {
        if (equivalent && (restrictionFrom != restrictionTo)) {
            ArrayList<ValidationMessage> validationMessages = new ArrayList<ValidationMessage>();
            validationMessages.add(Validation.createInvalidValidationMessage($.restrictionFrom));
            validationMessages.add(Validation.createInvalidValidationMessage($.restrictionTo));
            return validationMessages;
        }
        return null;
    }
}
