/*
 * Reads one entity by class and id through LisheaneRepository.readDontLoadReferences, so
 * referenced entities are not loaded with it. No isolation level is requested, and the repository
 * must be a LisheaneRepository or the cast fails.
 */
package lish.backend.common;

import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadEntityTransaction;
import org.minimalj.transaction.Isolation;

/**
 * Loads an entity without loading its references.
 *
 * @param <ENTITY> The Entity
 */
@Isolation(Isolation.Level.NONE)
public class ReadShallowTransaction<ENTITY> extends ReadEntityTransaction<ENTITY> {
    private static final long serialVersionUID = 1L;

    public ReadShallowTransaction(Class<ENTITY> clazz, Object id) {
        super(clazz, id);
    }

    @Override
    public ENTITY execute() {
        LisheaneRepository repository = (LisheaneRepository) Backend.getInstance().getRepository();
        return repository.readDontLoadReferences(getEntityClazz(), id);
    }
}
