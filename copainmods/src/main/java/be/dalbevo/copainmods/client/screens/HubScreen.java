/*
 * Shows a commerce, bank, jobs and power-line hub whose page content comes entirely from the
 * server, held as one CommerceNetwork.View. Moving between pages calls load, which sends a
 * "hub.view" request carrying page, index, query and scope. The server's answer arrives through
 * receive, which clears the pending state and rebuilds every widget. Choosing an entry goes
 * through choose, which either opens an input form built from EditBoxes or goes to confirm.
 * confirm shows a ConfirmScreen and, on yes, sends a "hub.action" request under the view's
 * operation UUID. While a request is pending, buttons are disabled; tick turns the wait into a
 * timeout after 12 seconds so the same request can be resent.
 */
package be.dalbevo.copainmods.client.screens;

import be.dalbevo.copainmods.client.ui.IndustrialButton;
import be.dalbevo.copainmods.client.ui.IndustrialPanel;
import be.dalbevo.copainmods.commerce.BankNotes;
import be.dalbevo.copainmods.commerce.CommerceNetwork;
import be.dalbevo.copainmods.network.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client hub screen for the commerce, bank, jobs and power pages; every page is requested from the server.
 */
public final class HubScreen extends Screen {
    /**
     * Latest server snapshot, or null until the first answer arrives; accent, rebuild and render
     * all treat null as "nothing loaded yet".
     */
    private CommerceNetwork.View view;
    private int left;
    private int top;
    /**
     * Panel geometry, set in init and recomputed in rebuild; w stays 0 until init runs, and
     * rebuild uses that to skip adding widgets.
     */
    private int w;
    private int h;
    /**
     * Index into view.entries() of the entry shown in the detail pane, or -1 for none; it is
     * bounds-checked before every use.
     */
    private int selected = -1;
    /**
     * On the home page this is a pixel offset of the card grid; on other pages it is the index of
     * the first visible list entry. rebuild clamps it in both cases.
     */
    private int scroll;
    /**
     * Number of wrapped detail lines skipped at the top of the detail pane; render clamps the
     * upper bound.
     */
    private int detailScroll;
    /**
     * True from send until receive or timeout; it disables buttons and makes choose ignore clicks.
     */
    private boolean pending;
    private boolean timeout;
    private boolean homeOverflow;
    /**
     * Time of the last send in milliseconds, compared against 12 000 in tick.
     */
    private long sent;
    /**
     * Timestamp of the last bank confirmation message; render flashes a bar under the header for
     * 900 ms after it.
     */
    private long bankAnimationAt;
    /**
     * Last request sent; "Réessayer" resends this exact object, so its operation UUID is reused.
     */
    private Messages.Request retry;
    /**
     * Entry whose input form is open; while it is non-null, rebuild lays out the form instead of
     * the list or grid.
     */
    private CommerceNetwork.Entry form;
    private EditBox first;
    private EditBox second;
    private EditBox search;
    /**
     * Search text sent with every hub.view request; navigation to another page clears it first.
     */
    private String query = "";

    public HubScreen() {
        super(Component.literal("Le rendez-vous des coupaings"));
    }

    /**
     * On a powerlines page with entries, the first entry is preselected so its detail shows
     * immediately.
     */
    public HubScreen(CommerceNetwork.View view) {
        this();
        this.view = view;
        selected = view.page().equals("powerlines") && !view.entries().isEmpty() ? 0 : -1;
    }

    /**
     * Sends the initial page request with index "0" and an empty query and scope; it touches no
     * screen state, so nothing is marked pending.
     */
    public static void request(String page) {
        PacketDistributor.sendToServer(new Messages.Request(
                UUID.randomUUID(), "hub.view", List.of(page, "0", "", "")));
    }

    /**
     * The bank flash starts only for messages matching one of these confirmation prefixes, or
     * containing the sealed-notes phrase.
     */
    public void receive(CommerceNetwork.View v) {
        if (!v.message().isBlank() && (v.message().startsWith("Retrait confirmé")
                || v.message().startsWith("Dépôt confirmé")
                || v.message().startsWith("Dépôt bancaire sécurisé")
                || v.message().contains("billet(s) scellé(s)")))
            bankAnimationAt = System.currentTimeMillis();
        view = v;
        pending = false;
        timeout = false;
        // Any open form and its boxes are dropped, because the server answer supersedes them.
        form = null;
        second = null;
        first = null;
        // Selection and both scroll offsets reset, since the entry list may have changed
        // completely.
        selected = v.page().equals("powerlines") && !v.entries().isEmpty() ? 0 : -1;
        scroll = 0;
        detailScroll = 0;
        rebuild();
    }

    @Override
    protected void init() {
        // Caps the panel at 820×460 and keeps a 6 px margin on each side; rebuild may shrink it
        // further for power pages.
        w = Math.min(820, width - 12);
        h = Math.min(460, height - 12);
        left = (width - w) / 2;
        top = (height - h) / 2;
        rebuild();
        // Opening with no view loads the home page, showing the pending state until the server
        // answers.
        if (view == null) load("home", 0, "");
    }

    /**
     * Picks the accent colour by page group: gold for bank pages, cyan for power pages, violet for
     * crafting, green otherwise or before any view exists.
     */
    private int accent() {
        if (view == null) return 0xFF56D79A;
        return switch (view.page()) {
            case "bank", "bankvault", "bankoffice", "wallet" -> 0xFFE6BA65;
            case "powerlines", "powercontract" -> 0xFF21D9D2;
            case "crafting" -> 0xFFC2A9E9;
            default -> 0xFF56D79A;
        };
    }

    /**
     * Creates an IndustrialButton in the current accent, disabled while a request is pending, and
     * returns the registered widget so callers can override active.
     */
    private Button button(String text, int x, int y, int width, Runnable work) {
        IndustrialButton b = new IndustrialButton(x, y, width, 20, Component.literal(text),
                u -> work.run(), accent());
        b.active = !pending;
        return addRenderableWidget(b);
    }

    /**
     * The request is stored for retry and the timestamp is set before sending; the rebuild
     * afterwards redraws every button as disabled.
     */
    private void send(Messages.Request r) {
        retry = r;
        pending = true;
        timeout = false;
        sent = System.currentTimeMillis();
        PacketDistributor.sendToServer(r);
        rebuild();
    }

    /**
     * Dropping the search box makes the next rebuild read the committed query instead of stale
     * typed text. detailScroll is not reset here; receive resets it.
     */
    private void load(String page, int index, String scope) {
        form = null;
        second = null;
        first = null;
        search = null;
        selected = -1;
        scroll = 0;
        send(new Messages.Request(UUID.randomUUID(), "hub.view",
                List.of(page, Integer.toString(index), query, scope)));
    }

    /**
     * Order matters here. bank.* goes to confirm first. Then line.view, line.contract and
     * line.attach are handled. Any other line.* action outside the form set goes to confirm.
     * Example: "line.rate" starts with "line." but is in the excluded set, so it falls through to
     * the switch and opens a form.
     */
    private void choose(CommerceNetwork.Entry e) {
        if (pending) return;
        if (e.action().startsWith("bank.")) {
            confirm(e, e.args());
            return;
        }
        if (e.action().equals("line.view")) {
            query = "";
            load("powerlines", 0, e.args().getFirst());
            return;
        }
        if (e.action().equals("line.contract")) {
            query = "";
            load("powercontract", 0, e.args().getFirst());
            return;
        }
        if (e.action().equals("line.attach")) {
            query = "";
            search = null;
            // Attaching sends at once with no confirmation dialog, under the view's operation
            // UUID.
            send(new Messages.Request(UUID.fromString(view.operation()), "hub.action",
                    concat(view.page(), e.action(), e.args())));
            return;
        }
        if (e.action().startsWith("line.") && !Set.of("line.create", "line.rate", "line.subscription",
                "line.rename", "line.usage", "line.building").contains(e.action())) {
            confirm(e, e.args());
            return;
        }
        switch (e.action()) {
            case "page" -> {
                query = "";
                load(e.args().getFirst(), 0, "");
            }
            // These three actions each get a fresh random UUID and use their own "hub.*" request
            // types instead of "hub.action".
            case "nations" -> send(new Messages.Request(UUID.randomUUID(), "hub.nations", List.of()));
            case "legacy" -> send(new Messages.Request(UUID.randomUUID(), "hub.legacy", e.args()));
            case "hud" -> send(new Messages.Request(UUID.randomUUID(), "hub.hud", List.of()));
            case "line.create", "line.rate", "line.subscription", "line.rename", "line.usage",
                    "line.building",
                    "power.offer", "sell", "pay", "stock", "adminbuy" -> {
                // Clearing first and second makes rebuild start the new form from its defaults
                // instead of restoring text typed into a previous form.
                form = e;
                second = null;
                first = null;
                rebuild();
            }
            case "buy" -> {
                // Single-unit purchases outside the HDV ask for a quantity first.
                if (e.args().get(1).equals("1") && !view.page().equals("hdv")) {
                    form = e;
                    second = null;
                    first = null;
                    rebuild();
                } else confirm(e, e.args());
            }
            case "power.pay", "power.accept", "power.close", "craft", "job", "cancel", "claim",
                    "counterclose", "note.withdraw", "note.deposit", "bag.pack", "bag.deposit",
                    "vault.release" -> confirm(e, e.args());
            // Actions not listed here do nothing.
            default -> {
            }
        }
    }

    /**
     * The request is built before the dialog opens, so the page and operation UUID are captured
     * from the view as it is now. The callback first reinstates this screen and sends only on yes.
     * The dialog text is chosen by action; line.* actions append the entered value, with " kW" for
     * rate and subscription.
     */
    private void confirm(CommerceNetwork.Entry e, List<String> args) {
        Messages.Request request = new Messages.Request(
                UUID.fromString(view.operation()), "hub.action", concat(view.page(), e.action(), args));
        minecraft.setScreen(new ConfirmScreen(yes -> {
            minecraft.setScreen(this);
            if (yes) send(request);
        }, Component.literal(e.title()), Component.literal(
                e.action().equals("power.offer")
                        ? "Proposer à " + args.get(2) + " une fourniture à "
                        + args.get(3) + " C$/kWh ? Le client devra accepter le contrat avant toute livraison facturée."
                        : e.action().startsWith("line.")
                        ? e.detail() + (e.action().equals("line.create") || e.action().equals("line.rename")
                        || e.action().equals("line.usage") || e.action().equals("line.building")
                        ? " Valeur : " + args.getLast()
                        : (e.action().equals("line.rate") || e.action().equals("line.subscription")
                        ? " Valeur : " + args.getLast() + " kW" : ""))
                        : e.action().startsWith("bank.") ? e.detail()
                        : e.action().equals("vault.release")
                        ? "Transférer toute ta réserve bancaire personnelle vers ton portefeuille EvoEconomy ?"
                        : e.action().equals("counterclose")
                        ? "Fermer le comptoir et récupérer son stock dans les livraisons ?"
                        : e.action().equals("cancel")
                        ? "Retirer l’offre et remettre ses objets dans tes livraisons ?"
                        : e.action().equals("job") ? "Choisir ce métier principal ? Les six métiers restent actifs et toute la progression est conservée."
                        : e.action().equals("claim") ? "Retirer le lot ? Prévois assez de place dans ton inventaire."
                        : e.action().equals("bag.pack") ? "Les billets authentiques seront retirés de ton inventaire et convertis en un sac scellé."
                        : e.action().equals("bag.deposit") ? "Le sac sera consommé ; sa valeur sera créditée dans la réserve du coffre bancaire ciblé."
                        : e.action().equals("note.withdraw") ? "Le montant sera débité de ton compte EvoEconomy ; le billet est sauvegardé avec ton inventaire."
                        : e.action().equals("note.deposit") ? "Le billet tenu sera détruit et son montant ajouté à ton compte EvoEconomy."
                        : "Confirmer cette opération avec ton compte EvoEconomy ?")));
    }

    /**
     * Builds the payload as [page, action, args...] in a new list.
     */
    private static List<String> concat(String page, String action, List<String> args) {
        ArrayList<String> out = new ArrayList<>();
        out.add(page);
        out.add(action);
        out.addAll(args);
        return out;
    }

    /**
     * Recreates every widget from the current state; nothing is kept between calls except the text
     * read from the form boxes and the search box.
     */
    private void rebuild() {
        if (width > 0) {
            // Power-line views use a smaller panel; a single connection view is the most compact.
            boolean power = view != null && view.page().equals("powerlines");
            // A view counts as a single connection when its scope is neither "network" nor
            // contains "|". Example: on a 1000 px wide screen this gives w = min(480, 988) = 480.
            boolean connection = power && form == null && !view.scope().equals("network")
                    && !view.scope().contains("|");
            w = Math.min(connection ? 480 : power ? 620 : 820, width - 12);
            h = Math.min(connection ? 260 : power ? 350 : 460, height - 12);
            left = (width - w) / 2;
            top = (height - h) / 2;
        }
        // The jobs page uses its own 3×2 card layout with a close button at the top; the seventh
        // entry backs the "Sans principal" button.
        if (view != null && view.page().equals("jobs")) {
            clearWidgets();
            button("Fermer", left + w - 70, top + 10, 60, this::onClose);
            button("Actualiser", left + 10, top + h - 28, 82, () -> load("jobs", 0, ""));
            button("Sans principal", left + w - 125, top + h - 28, 115,
                    () -> choose(view.entries().get(6)));
            // These sizes must match renderJobs, which draws the cards under these buttons.
            // Example: with w=820 and h=460, cw=260 and ch=177.
            int cw = (w - 40) / 3;
            int ch = (h - 106) / 2;
            for (int i = 0; i < Math.min(6, view.entries().size()); i++) {
                final int index = i;
                int x = left + 12 + (i % 3) * (cw + 8);
                int y = top + 58 + (i / 3) * (ch + 8);
                // Each job button sits along the bottom of its card, and a " · PRINCIPAL" title
                // suffix is shown as a star.
                button(view.entries().get(i).title().replace(" · PRINCIPAL", " ★"), x + 6, y + ch - 27, cw - 12, () -> {
                    selected = index;
                    choose(view.entries().get(index));
                });
            }
            return;
        }
        // The typed values are read before clearWidgets so a rebuild caused by a timeout or resize
        // keeps the user's input.
        String savedFirst = first == null ? null : first.getValue();
        String savedSecond = second == null ? null : second.getValue();
        clearWidgets();
        if (w == 0) return;
        button("Menu", left + 10, top + h - 28, 48, () -> {query = ""; load("home", 0, "");});
        button("Fermer", left + w - 65, top + h - 28, 55, this::onClose);
        if (view == null) return;
        button("↻", left + w - 96, top + 9, 26, () -> load(view.page(), view.index(), view.scope()));
        // The retry button appears only after a timeout, at x=64, the spot the paging buttons
        // otherwise use.
        if (timeout && retry != null) button("Réessayer", left + 64, top + h - 28, 90, () -> send(retry));
        if (form != null) {
            int x = left + 18, y = top + 85, available = w - 36;
            boolean pay = form.action().equals("pay") || form.action().equals("power.offer"), sell = form.action().equals("sell");
            first = new EditBox(font, x, y, Math.min(220, available), 20,
                    Component.literal(pay ? "Joueur connecté" : sell ? "Prix unitaire" : "Quantité"));
            // Maximum length by action: 80 for usage, 64 for building, 48 for create or rename, 16
            // for pay or power.offer, and 12 otherwise.
            first.setMaxLength(form.action().equals("line.usage") ? 80
                    : form.action().equals("line.building") ? 64
                    : Set.of("line.create", "line.rename").contains(form.action()) ? 48
                    : pay ? 16 : 12);
            first.setHint(Component.literal(Set.of("line.create", "line.rename").contains(form.action())
                    ? "Nom RP de la ligne"
                    : form.action().equals("line.building") ? "Nom du bâtiment"
                    : form.action().equals("line.usage") ? "Usage de la ligne"
                    : form.action().startsWith("line.") ? "Puissance en kW (ex. 36 ou 57,6)"
                    : pay ? "Pseudo du destinataire" : sell ? "Prix unitaire en crédits" : "Quantité"));
            // Restored text wins over the default; quantity forms default to "1", while pay, sell
            // and line.* forms start empty.
            first.setValue(savedFirst != null ? savedFirst
                    : pay || sell || form.action().startsWith("line.") ? "" : "1");
            addRenderableWidget(first);
            if (pay || sell) {
                second = new EditBox(font, x, y + 30, Math.min(220, available), 20,
                        Component.literal(pay ? "Montant" : "Quantité"));
                second.setMaxLength(12);
                second.setHint(Component.literal(form.action().equals("power.offer")
                        ? "Tarif entier en C$/kWh" : pay ? "Montant entier" : "Quantité"));
                if (savedSecond != null) second.setValue(savedSecond); else if (sell) second.setValue("1");
                addRenderableWidget(second);
            }
            button("Vérifier et confirmer", x, top + h - 78, Math.min(190, available), () -> {
                // Builds the argument list per action: line.* actions append the stripped first
                // value to the entry's args; power.offer keeps the entry's first two args and adds
                // the two values; pay sends recipient and amount; sell sends price, quantity and
                // the entry's first arg; any other action sends the entry's first arg and the
                // quantity.
                List<String> args = switch (form.action()) {
                    case "line.create", "line.rate", "line.subscription", "line.rename",
                            "line.usage", "line.building" -> {
                        ArrayList<String> values = new ArrayList<>(form.args());
                        values.add(first.getValue().strip());
                        yield values;
                    }
                    case "power.offer" -> List.of(form.args().get(0), form.args().get(1),
                            first.getValue().strip(), second.getValue().strip());
                    case "pay" -> List.of(first.getValue().strip(), second.getValue().strip());
                    case "sell" -> List.of(first.getValue().strip(), second.getValue().strip(), form.args().getFirst());
                    default -> List.of(form.args().getFirst(), first.getValue().strip());
                };
                confirm(form, args);
            }).active = !pending && !timeout;
            // After a timeout "Retour" moves to x=164 to leave room for "Réessayer".
            button("Retour", left + (timeout ? 164 : 64), top + h - 28, 65, () -> {form = null; rebuild();});
            return;
        }
        // Content band from 69 px below the top to 55 px above the bottom.
        int y = top + 69, bottom = top + h - 55;
        if (view.page().equals("home")) {
            // Example: with w=820 and 7 entries there are 3 columns with cell=(820-28-16)/3=258
            // and 3 rows. The band is 336 tall, so cardH=min(52,(336-16)/3)=52, stride=60, and
            // max=3*60-8-336 is negative, giving 0 and no overflow.
            int cols = w >= 560 ? 3 : 2;
            int cell = (w - 28 - (cols - 1) * 8) / cols;
            int rows = (view.entries().size() + cols - 1) / cols;
            int cardH = Math.max(26, Math.min(52, (bottom - y - Math.max(0, rows - 1) * 8) / Math.max(1, rows)));
            int stride = cardH + 8;
            int max = Math.max(0, rows * stride - 8 - (bottom - y));
            homeOverflow = max > 0;
            scroll = Math.max(0, Math.min(scroll, max));
            for (int i = 0; i < view.entries().size(); i++) {
                CommerceNetwork.Entry e = view.entries().get(i);
                int yy = y + (i / cols) * stride - scroll;
                Tile tile = new Tile(e, left + 14 + (i % cols) * (cell + 8), yy, cell, cardH, () -> choose(e));
                // Cards not entirely inside the band are hidden rather than clipped.
                tile.visible = yy >= y && yy + cardH <= bottom;
                tile.active = !pending;
                addRenderableWidget(tile);
            }
        } else {
            int listWidth = Math.max(100, (w - 40) / 2);
            // Rows are 29 px apart after the 30 px search row; with h=460 the capacity is
            // (336-30)/29=10 entries.
            int capacity = Math.max(1, (bottom - y - 30) / 29);
            // Clamped so the last screen of entries is still full; with 25 entries and capacity
            // 10, scroll stops at 15.
            scroll = Math.max(0, Math.min(scroll, Math.max(0, view.entries().size() - capacity)));
            // A live search box keeps its unsubmitted text across rebuilds; after load nulls it,
            // the committed query is shown.
            String typed = search == null ? query : search.getValue();
            search = new EditBox(font, left + 14, y, w - 64, 20, Component.literal("Rechercher"));
            search.setMaxLength(48);
            search.setValue(typed);
            search.setHint(Component.literal(view.page().equals("powerlines")
                    ? "Rechercher une ligne ou un équipement"
                    : "Rechercher un objet ou un vendeur"));
            addRenderableWidget(search);
            // OK commits the typed text as the query and reloads the current page from index 0
            // within the same scope.
            button("OK", left + w - 45, y, 30, () -> {query = search.getValue(); load(view.page(), 0, view.scope());});
            for (int i = scroll; i < Math.min(view.entries().size(), scroll + capacity); i++) {
                final int n = i;
                CommerceNetwork.Entry e = view.entries().get(i);
                addRenderableWidget(new Tile(e, left + 14, y + 27 + (i - scroll) * 29, listWidth, 25, () -> {
                    selected = n;
                    detailScroll = 0;
                    // On powerlines pages, clicking an entry with an action acts at once;
                    // otherwise it only selects the entry and redraws the detail pane.
                    if (view.page().equals("powerlines") && !e.action().isEmpty()) choose(e);
                    else rebuild();
                }));
            }
            if (selected >= 0 && selected < view.entries().size()) {
                CommerceNetwork.Entry e = view.entries().get(selected);
                // The action button needs the economy to be available, unless the action is
                // line.*, hud, page or legacy; note.* actions also need a player.
                if (!e.action().isEmpty() && !view.page().equals("powerlines")) button(
                        e.action().equals("note.withdraw") ? "Retirer · confirmer" : e.action().equals("note.deposit") ? "Déposer · confirmer" : e.action().equals("counterclose") ? "Fermer le comptoir et récupérer son stock dans les livraisons ?" : e.action().equals("cancel") ? "Retirer l’offre" :
                        e.action().equals("claim") ? "Récupérer" : e.action().equals("job") ? "Choisir ce métier" : "Continuer",
                        left + 24 + listWidth, bottom - 22, Math.max(85, w - listWidth - 42), () -> choose(e))
                        .active = !pending && (view.available() || e.action().startsWith("line.")
                                || Set.of("hud", "page", "legacy").contains(e.action()))
                                && (!e.action().startsWith("note.") || minecraft.player != null);
            }
            // The paging buttons are hidden after a timeout because "Réessayer" takes their place.
            // ‹ is disabled on index 0, and › is enabled only when the server reports more.
            if (!timeout) {
                button("‹", left + 64, top + h - 28, 25, () -> load(view.page(), Math.max(0, view.index() - 1), view.scope()))
                        .active = !pending && view.index() > 0;
                button("›", left + 94, top + h - 28, 25, () -> load(view.page(), view.index() + 1, view.scope()))
                        .active = !pending && view.more();
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Sans réponse après 12 secondes, l'écran est débloqué et la même requête peut être renvoyée.
        if (pending && !timeout && System.currentTimeMillis() - sent > 12_000L) {
            pending = false;
            timeout = true;
            rebuild();
        }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        if (view != null) {
            // Over the right half of a non-home page, the wheel scrolls the detail pane by 3 lines
            // per notch. Elsewhere it scrolls the home grid by 60 px or the list by 3 entries, and
            // the next rebuild clamps the result.
            if (!view.page().equals("home") && x > left + w / 2) detailScroll = Math.max(0, detailScroll - (int) (sy * 3));
            else scroll += sy > 0 ? (view.page().equals("home") ? -60 : -3) : (view.page().equals("home") ? 60 : 3);
            rebuild();
            return true;
        }
        return super.mouseScrolled(x, y, sx, sy);
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps running while the hub is open.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int x, int y, float delta) {
        // Deliberately no background: only the panel itself is drawn.
    }

    /**
     * Draws the jobs page with its own frame, using the same grid formula as rebuild so each
     * button lands inside its card. Icons are scaled to 32 px once cards are at least 100 tall.
     * super.render runs after the cards so buttons draw on top, and the hover tooltip is drawn
     * last.
     */
    private void renderJobs(GuiGraphics g, int mx, int my, float delta) {
        g.fill(left - 2, top - 2, left + w + 2, top + h + 2, 0xFFCA8A32);
        g.fill(left, top, left + w, top + h, 0xFF171C20);
        g.drawCenteredString(font, "◆ LES COUPAINGS ◆", left + w / 2, top + 12, 0xFFFFC35A);
        g.drawCenteredString(font, "MÉTIERS · " + view.balance() + " c$", left + w / 2, top + 30, 0xFFF9EDC9);
        int cw = (w - 40) / 3, ch = (h - 106) / 2;
        CommerceNetwork.Entry hovered = null;
        for (int i = 0; i < Math.min(6, view.entries().size()); i++) {
            CommerceNetwork.Entry e = view.entries().get(i);
            int x = left + 12 + (i % 3) * (cw + 8), y = top + 58 + (i / 3) * (ch + 8);
            boolean hover = mx >= x && mx < x + cw && my >= y && my < y + ch;
            g.fill(x - 1, y - 1, x + cw + 1, y + ch + 1, hover ? 0xFF36DEDB : 0xFFCF8D36);
            g.fill(x, y, x + cw, y + ch, 0xFF222A2E);
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(e.icon()));
            int iconSize = ch < 100 ? 16 : 32;
            g.pose().pushPose();
            g.pose().translate(x + cw / 2f - iconSize / 2f, y + 6, 0);
            g.pose().scale(iconSize / 16f, iconSize / 16f, 1f);
            g.renderItem(new ItemStack(item), 0, 0);
            g.pose().popPose();
            // Only the text before the first newline of the detail is shown on the card; the full
            // detail appears in the tooltip.
            String level = e.detail().split("\\n", 2)[0];
            g.drawCenteredString(font, font.plainSubstrByWidth(level, cw - 10), x + cw / 2, y + iconSize + 8, 0xFF70E4DF);
            if (hover) hovered = e;
        }
        super.render(g, mx, my, delta);
        if (hovered != null) g.renderTooltip(font, font.split(Component.literal(hovered.detail()), Math.min(270, width - 30)), mx, my);
        if (!view.message().isBlank()) g.drawCenteredString(font,
                font.plainSubstrByWidth(view.message(), w - 220), left + w / 2, top + h - 24, 0xFFFFD888);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        if (view != null && view.page().equals("jobs")) { renderJobs(g, mx, my, delta); return; }
        // Translucent black copy offset by 3,4 px acts as a drop shadow.
        g.fill(left + 3, top + 4, left + w + 3, top + h + 4, 0x90000000);
        IndustrialPanel.draw(g, left, top, w, h, accent(), 0xFF111B26);
        g.fill(left, top, left + w, top + 57, 0xFF203244);
        if (bankAnimationAt > 0 && System.currentTimeMillis() - bankAnimationAt < 900) {
            // Alpha fades linearly from 170 to 0 over 900 ms; for example, at 450 ms progress is
            // 0.5, giving alpha 85.
            float progress = 1f - (System.currentTimeMillis() - bankAnimationAt) / 900f;
            int alpha = Math.min(170, (int) (progress * 170));
            // The alpha is shifted into the top byte of the ARGB colour.
            g.fill(left + 4, top + 54, left + w - 4, top + 57, (alpha << 24) | 0x52D7A8);
        }
        g.fill(left, top, left + 4, top + h, accent());
        g.drawString(font, view != null && view.page().startsWith("power") ? "COPAINPOWER" : "✦  LES COUPAINGS", left + 14, top + 12, 0xFFF0F4F7, false);
        String title = view == null ? "Ouvrir le guichet…" : view.title();
        g.drawString(font, font.plainSubstrByWidth(title, w - 120), left + 14, top + 29, 0xFFF8F3E6, false);
        if (view != null) {
            String meta = view.role() + "  ·  "
                    + (view.available() ? String.format(Locale.FRANCE, "%,d crédits", view.balance()) : "EvoEconomy indisponible")
                    + "  ·  " + view.job();
            // Power pages replace the role, balance and job line with the view name and their own
            // subtitle.
            if (view.page().equals("powerlines")) meta = view.name() + " · Distribution et bâtiments";
            else if (view.page().equals("powercontract")) meta = view.name() + " · "
                    + (view.available() ? String.format(Locale.FRANCE, "%,d C$", view.balance()) : "Facturation indisponible");
            g.drawString(font, font.plainSubstrByWidth(meta, w - 28), left + 14, top + 44, 0xFFA4B5C2, false);
            if (form != null) {
                g.drawString(font, font.plainSubstrByWidth(form.title(), w - 36),
                        left + 18, top + 66, 0xFFF0F4F7, false);
                g.drawWordWrap(font, Component.literal(form.action().equals("sell")
                                ? "Tiens le lot dans ta main. Prix par unité ; le montant final est calculé par le serveur."
                                : form.action().startsWith("line.") ? "Saisis le nom ou la puissance demandée, puis valide."
                                : "Vérifie les informations avant confirmation. Les montants sont entiers."),
                        left + 18, top + 153, w - 36, 0xFFA4B5C2);
            } else if (!view.page().equals("home")) {
                // Detail pane to the right of the list, using the same listWidth as rebuild; the
                // scissor keeps long text inside it.
                int listWidth = Math.max(100, (w - 40) / 2), x = left + 24 + listWidth, y = top + 99, bottom = top + h - 81;
                g.enableScissor(x, y, left + w - 12, bottom);
                if (selected >= 0 && selected < view.entries().size()) {
                    CommerceNetwork.Entry e = view.entries().get(selected);
                    List<FormattedCharSequence> lines = font.split(Component.literal(e.title() + "\n\n" + e.detail()), Math.max(60, w - listWidth - 42));
                    // With h=460 the pane is 280 px tall, so 25 lines at 11 px fit; a 40-line
                    // detail gives max=15.
                    int max = Math.max(0, lines.size() - Math.max(1, (bottom - y) / 11));
                    detailScroll = Math.min(detailScroll, max);
                    for (int i = detailScroll; i < lines.size(); i++) g.drawString(font, lines.get(i), x, y + (i - detailScroll) * 11, 0xFFF0F4F7, false);
                    // Bank withdraw entries carry the note value as their first argument; it is
                    // rendered as an item preview plus a drawn note showing the denomination.
                    if (view.page().equals("bank") && e.id().startsWith("withdraw")) {
                        long value = Long.parseLong(e.args().getFirst());
                        g.renderItem(BankNotes.preview(value), x + 140, y + 72);
                        g.fill(x + 4, y + 72, x + 124, y + 112, 0xFF7C9853);
                        g.fill(x + 7, y + 75, x + 121, y + 109, 0xFFD9CF86);
                        g.fill(x + 11, y + 79, x + 117, y + 105, 0xFF7C9853);
                        String denomination = Long.toString(value);
                        g.drawCenteredString(font, denomination, x + 64, y + 88, 0xFF203244);
                        g.drawCenteredString(font, "LES COUPAINGS", x + 64, y + 99, 0xFF203244);
                    }
                } else g.drawWordWrap(font, Component.literal(view.entries().isEmpty()
                        ? "Rien ici pour le moment. Tes futurs achats et offres apparaîtront dans cette page."
                        : "Choisis une carte pour voir ses détails et ses actions."), x, y, Math.max(60, w - listWidth - 42), 0xFFA4B5C2);
                g.disableScissor();
            }
            // Status priority: the pending notice, then the timeout notice, then a scroll hint on
            // a home page with overflow and no message, then the server message; text starting
            // with "Refus" is shown in red.
            String status = pending ? "Le serveur vérifie…" : timeout ? "Réponse incertaine. Réessayer conserve la même opération."
                    : view.message().isBlank() && view.page().equals("home") && homeOverflow
                            ? "Molette : voir les autres guichets ↓" : view.message();
            g.drawString(font, font.plainSubstrByWidth(status, w - 28), left + 14, top + h - 44, status.startsWith("Refus") ? 0xFFEF6868 : 0xFFA4B5C2, false);
        }
        // Widgets are drawn last, on top of the panel and detail text.
        super.render(g, mx, my, delta);
    }

    /**
     * Card or list button for one entry; rebuild supplies what a press does, and the tooltip shows
     * the full title because the drawn title is cut to fit.
     */
    private final class Tile extends AbstractButton {
        private final CommerceNetwork.Entry entry;
        private final Runnable press;

        Tile(CommerceNetwork.Entry e, int x, int y, int width, int height, Runnable press) {
            super(x, y, width, height, Component.literal(e.title()));
            this.entry = e;
            this.press = press;
            setTooltip(Tooltip.create(Component.literal(e.title())));
        }

        @Override
        public void onPress() {
            press.run();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
            defaultButtonNarrationText(out);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float delta) {
            g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(),
                    isHoveredOrFocused() ? 0xFF2C475A : 0xFF203244);
            g.fill(getX(), getY(), getX() + 3, getY() + getHeight(),
                    isHoveredOrFocused() ? 0xFFA57B42 : 0xFF42596B);
            // Falls back to paper when the icon id does not parse or resolves to air.
            ResourceLocation icon = ResourceLocation.tryParse(entry.icon());
            Item item = icon == null ? Items.PAPER : BuiltInRegistries.ITEM.get(icon);
            g.renderItem(new ItemStack(item == Items.AIR ? Items.PAPER : item),
                    getX() + 9, getY() + (getHeight() - 16) / 2);
            // Tall tiles (home cards at 52 px) draw the title higher with a subtitle below; 25 px
            // list tiles centre the title only.
            g.drawString(font, font.plainSubstrByWidth(entry.title(), getWidth() - 43),
                    getX() + 32, getY() + (getHeight() > 30 ? 13 : 8), 0xFFF0F4F7, false);
            if (getHeight() > 30)
                g.drawString(font, "Ouvrir le guichet  ↗", getX() + 32, getY() + 29,
                        0xFFA4B5C2, false);
        }
    }
}
