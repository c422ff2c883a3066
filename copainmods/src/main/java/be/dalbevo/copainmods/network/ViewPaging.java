/*
 * Cuts a full list of rows into one page of a view. Page 0 gets a leading row of top-level
 * actions, rows are matched by a case-insensitive substring search, six are kept per page, long
 * texts are shortened, and each row's actions pass through the given predicate.
 */
package be.dalbevo.copainmods.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public final class ViewPaging {
    public static final int PAGE_SIZE = 6;

    private ViewPaging() {
    }

    private static String bound(String value, int max) {
        // A cut value is max characters plus the ellipsis, so it is one character longer than max.
        return value.length() <= max ? value : value.substring(0, max) + "…";
    }

    public static Messages.View page(String section, String message, List<Messages.Row> rows,
            List<String> topActions, int page, String search, Predicate<String> allowedAction) {
        if (page < 0 || page > 10_000 || search.length() > 64) {
            throw new IllegalArgumentException("Pagination ou recherche invalide.");
        }
        var visible = new ArrayList<Messages.Row>();
        if (!topActions.isEmpty() && page == 0) {
            visible.add(new Messages.Row("", "Actions disponibles",
                    "Choisissez une action. Les permissions et les droits métier sont contrôlés à la validation.",
                    topActions));
        }
        var filter = search.toLowerCase(Locale.ROOT);
        var matches = rows.stream()
                .filter(r -> (r.label() + " " + r.id() + " " + r.detail()).toLowerCase(Locale.ROOT).contains(filter))
                .toList();
        // For 14 matches, page 2 gives start 12 and end 14, with no further page; page 5 gives
        // start 14 and an empty page.
        int start = Math.min(matches.size(), page * PAGE_SIZE);
        int end = Math.min(matches.size(), start + PAGE_SIZE);
        for (var row : matches.subList(start, end)) {
            visible.add(new Messages.Row(row.id(), bound(row.label(), 512),
                    row.detail().length() <= 12_000 ? row.detail()
                            : bound(row.detail(), 12_000) + "\nDétail abrégé pour respecter la taille réseau.",
                    row.actions().stream().filter(allowedAction).toList()));
        }
        // The last argument is true while matches remain beyond this page.
        return new Messages.View(section, bound(message, 2048), List.copyOf(visible), page, end < matches.size());
    }
}
