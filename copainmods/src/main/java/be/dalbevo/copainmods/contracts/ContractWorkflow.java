/*
 * Checks a contract status change against a fixed transition graph and throws
 * IllegalArgumentException for any move the graph does not list.
 */
package be.dalbevo.copainmods.contracts;

import be.dalbevo.copainmods.common.Domain;

/**
 * Transition graph of the pure contract domain.
 */
public final class ContractWorkflow {
    private ContractWorkflow() { }

    /**
     * For example, DRAFT to ACCEPTED fails because DRAFT leads only to PUBLISHED or CANCELLED. A
     * same-status move such as DRAFT to DRAFT is also rejected, because no status lists itself.
     */
    public static void requireTransition(Domain.ContractStatus from, Domain.ContractStatus to) {
        boolean valid = switch (from) {
            case DRAFT -> to == Domain.ContractStatus.PUBLISHED || to == Domain.ContractStatus.CANCELLED;
            case PUBLISHED -> to == Domain.ContractStatus.ACCEPTED || to == Domain.ContractStatus.CANCELLED;
            case ACCEPTED -> to == Domain.ContractStatus.DELIVERED || to == Domain.ContractStatus.DISPUTED;
            case DELIVERED -> to == Domain.ContractStatus.VALIDATED || to == Domain.ContractStatus.DISPUTED;
            case CANCELLED -> to == Domain.ContractStatus.ARCHIVED;
            // These three statuses are terminal, so every move out of them throws.
            case VALIDATED, DISPUTED, ARCHIVED -> false;
        };
        if (!valid) throw new IllegalArgumentException("Transition de contrat interdite : " + from + " → " + to);
    }
}
