/*
 * Shows registry data received from the server in a panel: a sidebar of section buttons, a paged
 * list of rows, and a detail pane for one row. Row actions become requests sent to the server.
 * Loading a section or page goes through load, which builds a "view" request for send. Send marks
 * the screen pending, keeps the request for retry and rebuilds the widgets. Receive later installs
 * the new view, clears pending and decides whether to keep the request for retry or offer a
 * correction. The nested CompanyForm and FormScreen gather arguments and call the parent's send
 * after a confirmation dialog.
 */
package be.dalbevo.copainmods.client.screens;

import be.dalbevo.copainmods.administration.ActionCatalog;
import be.dalbevo.copainmods.client.ui.IndustrialButton;
import be.dalbevo.copainmods.client.ui.IndustrialPanel;
import be.dalbevo.copainmods.network.Messages;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Interface de registre RP conforme CopainMods et réservée aux données reçues du serveur. */
public final class RegistryScreen extends Screen {
    /**
     * Default sidebar list. The constructor that takes a view swaps it for a shorter list when
     * that view opens on "Entreprises".
     */
    public static final List<String> SECTIONS = List.of("Profil", "Citoyens", "Entreprises", "Associés", "Emplois", "Commerces", "Contrats", "Factures",
        "Propriétés", "Banque", "Mairie", "Élections", "Justice", "Statistiques", "Paramètres", "Diagnostic");
    /**
     * Placeholder until the first response arrives; its section is the one that Refresh and OK
     * reuse before any response.
     */
    private Messages.View view = new Messages.View("Entreprises", "", List.of(), 0, false);
    /**
     * -1 means list mode. A non-negative value is an index into view.rows() and switches both
     * rebuild and render to the detail pane.
     */
    private int selected = -1;
    /**
     * Index of the first visible list row; rebuild clamps it to the row count.
     */
    private int scroll;
    /**
     * First wrapped detail line that render draws. It is reset to 0 when a row is opened and
     * clamped in mouseScrolled.
     */
    private int detailScroll;
    /**
     * left, top, panelWidth, panelHeight and sidebar are set in init and shared by rebuild, render
     * and mouseScrolled for layout and hit tests.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int sidebar;
    /**
     * Stops init, which runs again on every resize, from issuing a second initial load. The view
     * constructor sets it so the supplied view is not replaced.
     */
    private boolean requested;
    /**
     * True from send until receive or the tick timeout. While it is set, load and send return
     * early and most buttons are built inactive.
     */
    private boolean pending;
    private long sentAt;
    /**
     * Last request sent. It survives a timeout or a non-final response, so "Réessayer" resends the
     * very same request object with its identifier.
     */
    private Messages.Request retry;
    /**
     * Request that ended in a refusal. "Corriger" reopens its form prefilled with the arguments
     * that were sent.
     */
    private Messages.Request correction;
    private String status = "";
    /**
     * Committed search text sent with every view request. Text typed into searchBox only reaches
     * it when OK is pressed.
     */
    private String search = "";
    private net.minecraft.client.gui.components.EditBox searchBox;
    /**
     * Index of the first section shown in the sidebar; rebuild clamps it.
     */
    private int navigationOffset;
    /**
     * Society mode changes the sidebar list, the title drawn in render, and turns an id-less
     * create row into a "Créer ma société" button.
     */
    private boolean society;
    private List<String> sections = SECTIONS;

    public RegistryScreen() {super(Component.literal("CopainMods"));}

    /** Ouvre un espace thématique (par exemple Sociétés) en réutilisant le même moteur serveur. */
    public RegistryScreen(Messages.View initial) {
        // The given view is shown as is. Setting requested keeps init from replacing it with an
        // "Entreprises" load.
        this();
        this.view = initial;
        this.requested = true;
        this.society = initial.section().equals("Entreprises");
        if (this.society) this.sections = List.of("Entreprises", "Associés", "Emplois", "Commerces", "Contrats",
            "Factures", "Propriétés", "Banque", "Paramètres");
    }

    /**
     * Builds a 20-pixel-high button whose tooltip holds the full label, since callers often pass a
     * truncated one. It registers the button and returns it so callers can set active.
     */
    private Button button(String label, int x, int y, int w, Runnable work) {
        Button result = new IndustrialButton(x, y, w, 20, Component.literal(label), button -> work.run(), -8610316);
        result.setTooltip(Tooltip.create(Component.literal(label)));
        addRenderableWidget(result);
        return result;
    }

    @Override
    protected void init() {
        // The panel is at most 760 by 440 and keeps at least 6 pixels of margin on each side; left
        // and top centre it.
        panelWidth = Math.min(760, width - 12);
        panelHeight = Math.min(440, height - 12);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        sidebar = 100;
        rebuild();
        // Only the first init triggers a load; later inits, after a resize, just rebuild from the
        // current state.
        if (!requested) {
            requested = true;
            load("Entreprises", 0);
        }
    }

    /**
     * Drops every widget and recreates them from the state fields. It must run after any change
     * that affects which buttons exist or whether they are active.
     */
    private void rebuild() {
        clearWidgets();
        // Sidebar rows are 23 pixels tall between top + 32 and the arrow buttons, with at least 3.
        // With panelHeight 440, (440 - 94) / 23 = 15, so 15 of the 16 default sections fit and ↓
        // is enabled.
        int visibleSections = Math.max(3, (panelHeight - 94) / 23);
        // Keeps the offset in 0 to size - visible. This undoes arrow or wheel moves past either
        // end; with 16 sections, 15 visible and an offset of 15, the offset becomes 1.
        navigationOffset = Math.max(0, Math.min(navigationOffset, Math.max(0, sections.size() - visibleSections)));
        for (int index = navigationOffset; index < Math.min(sections.size(), navigationOffset + visibleSections); index++) {
            String section = sections.get(index);
            button(section, left + 6, top + 32 + (index - navigationOffset) * 23, sidebar - 12,
                () -> load(section, 0));
        }
        // The arrows move by a whole screen of sections and rely on the clamp above at the next
        // rebuild.
        button("↑", left + 6, top + panelHeight - 51, 40, () -> {navigationOffset -= visibleSections;
            rebuild();}).active = navigationOffset > 0;
        button("↓", left + 50, top + panelHeight - 51, 40, () -> {navigationOffset += visibleSections;
            rebuild();}).active = navigationOffset + visibleSections < sections.size();
        button("Menu principal", left + 6, top + panelHeight - 26, sidebar - 12, () -> minecraft.setScreen(new HubScreen()));

        // Origin and width of the content column right of the sidebar; this local width shadows
        // the screen's width field.
        int right = left + sidebar + 8;
        int width = panelWidth - sidebar - 16;
        button("Actualiser", right, top + 30, 74, () -> load(view.section(), view.page())).active = !pending;
        // Keeps uncommitted typing across rebuilds. Load nulls searchBox, so after a load the box
        // shows the committed search instead.
        String typed = searchBox == null ? search : searchBox.getValue();
        searchBox = new net.minecraft.client.gui.components.EditBox(font, right + 78, top + 30,
            Math.max(20, width - 124), 20, Component.literal("Rechercher"));
        searchBox.setMaxLength(64);
        searchBox.setValue(typed);
        addRenderableWidget(searchBox);
        // Commits the typed text, then reloads page 0 of the current section with it.
        button("OK", right + width - 42, top + 30, 42, () -> {search = searchBox.getValue(); load(view.section(), 0);})
            .active = !pending;
        // Retry and Corriger only appear in list mode with nothing pending, so they cannot fire
        // while a request is in flight.
        if (selected < 0 && retry != null && !pending) {
            button("Réessayer", right, top + panelHeight - 49, 88, () -> send(retry));
        }
        if (selected < 0 && correction != null && !pending) {
            // Reopens the refused action's form, using the catalog labels and the previously sent
            // arguments as defaults.
            button("Corriger", right + 92, top + panelHeight - 49, 88, () ->
                form(correction.action(), ActionCatalog.get(correction.action()).labels(), correction.args()));
        }

        // List rows are 22 pixels tall between top + 58 and the bottom controls, with at least 1;
        // panelHeight 440 gives (440 - 142) / 22 = 13 rows.
        int rows = Math.max(1, (panelHeight - 142) / 22);
        // Clamps scroll so the last page of rows is full where possible; this also absorbs
        // overshoot from the ↓ button and the mouse wheel.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, view.rows().size() - rows)));
        if (selected < 0) {
            for (int index = scroll; index < Math.min(view.rows().size(), scroll + rows); index++) {
                // Copies the loop index into a variable the lambda can capture.
                int actual = index;
                Messages.Row row = view.rows().get(index);
                // In society mode, an "Entreprises" row with an empty id that offers
                // "@company.create" becomes a create button. It opens CompanyForm instead of the
                // detail pane.
                boolean create = society && view.section().equals("Entreprises") && row.id().isEmpty()
                    && row.actions().contains("@company.create");
                String label = create ? "Créer ma société" : row.label();
                button(font.plainSubstrByWidth(label, width - 16), right, top + 58 + (index - scroll) * 22, width, () -> {
                    if (create) form("company.create", ActionCatalog.get("company.create").labels(), List.of());
                    else {selected = actual; detailScroll = 0; rebuild();}
                }).active = !pending;
            }
            // The scroll arrows and page buttons share one row, 77 pixels above the panel bottom.
            int bottom = top + panelHeight - 77;
            // Scrolling moves one screen of rows locally; it does not ask the server for anything.
            button("↑", right, bottom, 28, () -> {scroll = Math.max(0, scroll - rows); rebuild();});
            button("↓", right + 32, bottom, 28, () -> {scroll += rows; rebuild();});
            // Each page button takes half of what remains after the arrows, up to 64 pixels.
            int navigationWidth = Math.min(64, (width - 70) / 2);
            // Page − and Page + fetch server pages. Page + is enabled only when the view reports
            // more results.
            button("Page −", right + 66, bottom, navigationWidth, () ->
                load(view.section(), Math.max(0, view.page() - 1))).active = !pending && view.page() > 0;
            button("Page +", right + 70 + navigationWidth, bottom, navigationWidth, () ->
                load(view.section(), view.page() + 1)).active = !pending && view.more();
        } else if (selected < view.rows().size()) {
            Messages.Row row = view.rows().get(selected);
            button("← Retour", right, top + 58, 70, () -> {selected = -1; rebuild();});
            // The copy button only exists for rows with a non-empty id.
            if (!row.id().isEmpty()) button("Copier l'UUID", right + 74, top + 58, 100,
                () -> {minecraft.keyboardHandler.setClipboard(row.id()); status = "UUID copié.";});
            // Actions are laid out two per line and stacked up from 30 pixels above the panel
            // bottom. With 3 actions, (3 + 1) / 2 = 2 lines, so they start 44 pixels higher.
            int actionsStart = top + panelHeight - 30 - ((row.actions().size() + 1) / 2) * 22;
            int index = 0;
            for (String action : row.actions()) {
                int actionWidth = Math.min(130, (width - 8) / 2);
                // Actions starting with "@" are encoded as "@id|arg|…" and shown with the catalog
                // title for the id. A trailing "|true" or "|false" adds " : oui" or " : non";
                // other actions are shown as written.
                String label = action.startsWith("@") ? ActionCatalog.get(action.substring(1).split("\\|",-1)[0]).title()
                    + (action.endsWith("|true") ? " : oui" : action.endsWith("|false") ? " : non" : "") : action;
                Button actionButton = button(font.plainSubstrByWidth(label, actionWidth - 8),
                    right + (index % 2) * (actionWidth + 4), actionsStart + (index / 2) * 22, actionWidth, () -> act(action, row));
                actionButton.setTooltip(Tooltip.create(Component.literal(label)));
                actionButton.active = !pending;
                index++;
            }
        }
    }

    /**
     * Returns to list mode at the top and forgets the search when the section changes. Nulling
     * searchBox makes rebuild refill the box from the committed search. Each load sends a fresh
     * random identifier with the section, the page as a decimal string and the search.
     */
    private void load(String section, int page) {
        if (pending) return;
        if (!section.equals(view.section())) search = "";
        searchBox = null;
        selected = -1;
        scroll = 0;
        send(new Messages.Request(UUID.randomUUID(), "view", List.of(section, Integer.toString(page), search)));
    }

    /**
     * Ignored while pending, so one request is in flight at a time. The request is stored as retry
     * before it goes out, so a timeout can still resend it.
     */
    private void send(Messages.Request request) {
        if (pending) return;
        pending = true;
        sentAt = System.currentTimeMillis();
        retry = request;
        status = "Synchronisation…";
        PacketDistributor.sendToServer(request);
        rebuild();
    }

    /**
     * Handles a server view reply. The message text decides whether the request is finished, kept
     * for retry, or offered for correction.
     */
    public void receive(Messages.View response) {
        // Captures the request being answered before retry is overwritten below.
        Messages.Request completed = retry;
        pending = false;
        status = response.message();
        // A message containing "non confirmée" or starting with "Veuillez patienter" counts as not
        // final, so the request stays in retry.
        boolean finalResult = !status.contains("non confirmée") && !status.startsWith("Veuillez patienter");
        retry = finalResult ? null : completed;
        // Correction is offered only for a finished action other than "view" whose message starts
        // with "Refus" or "Date ou durée".
        correction = finalResult && completed != null && !completed.action().equals("view")
            && (status.startsWith("Refus") || status.startsWith("Date ou durée")) ? completed : null;
        // The reply replaces the whole view, and the screen returns to the top of the list.
        view = response;
        selected = -1;
        scroll = 0;
        rebuild();
    }

    /**
     * "company.create" has its own form; every other action gets the generic form built from the
     * given labels and defaults.
     */
    private void form(String action, List<String> fields, List<String> defaults) {
        minecraft.setScreen(action.equals("company.create") ? new CompanyForm(this)
            : new FormScreen(this, action, fields, defaults));
    }

    /**
     * Returns to this screen before sending, so the pending status and inactive buttons appear on
     * it. A refusal just returns without sending.
     */
    private void confirm(String action, List<String> args, String label) {
        minecraft.setScreen(new ConfirmScreen(confirmed -> {
            minecraft.setScreen(this);
            if (confirmed) send(new Messages.Request(be.dalbevo.copainmods.commerce.CommerceOperations.id(), action, args));
        }, Component.literal(label), Component.literal(
            "Confirmer cette opération RP ? Les droits sont vérifiés par le serveur.")));
    }

    /**
     * Turns a row action into a confirmation dialog or a form, depending on how complete its
     * arguments are.
     */
    private void act(String action, Messages.Row row) {
        String current = row.id();
        // The only action that opens a game screen instead of talking to the server.
        if (action.equals("Configurer les touches")) {
            minecraft.setScreen(new KeyBindsScreen(this, minecraft.options));
            return;
        }
        if (action.startsWith("@")) {
            String[] parts = action.substring(1).split("\\|", -1);
            ActionCatalog.Action definition = ActionCatalog.get(parts[0]);
            // Arguments written after the id win; "@x|a|b" gives id "x" and arguments a and b.
            // Without them, the row id becomes the single argument, or none if it is empty.
            List<String> arguments = parts.length > 1 ? List.of(Arrays.copyOfRange(parts, 1, parts.length))
                : current.isEmpty() ? List.of() : List.of(current);
            // When the argument count matches the catalog labels and none is blank, the action
            // skips the form and goes straight to confirmation; "company.brand" always goes
            // through the form.
            if (!definition.id().equals("company.brand")) {
                if (arguments.size() == definition.labels().size() && arguments.stream().noneMatch(String::isBlank)) {
                    confirm(definition.id(), arguments, definition.title());
                    return;
                }
            }
            form(definition.id(), definition.labels(), arguments);
            return;
        }
        // Plain-text labels map to fixed actions. Contract transitions send the row id plus the
        // target state, and an unknown label throws IllegalArgumentException.
        switch (action) {
            case "Recruter" -> form("employment.propose", List.of("UUID entreprise", "UUID joueur salarié",
                "Poste", "Salaire entier (non versé automatiquement)", "Fréquence salariale en heures (min. 1)"), List.of(current));
            case "Lier un bien" -> form("property.link", List.of("UUID entreprise", "UUID du bien EstateMod", "Nom de l'établissement"), List.of(current));
            case "Lier mon compte" -> confirm("account.link", List.of(current), action);
            case "Dissoudre" -> confirm("company.dissolve", List.of(current), action);
            case "Accepter l'emploi" -> confirm("employment.accept", List.of(current), action);
            case "Terminer l'emploi" -> confirm("employment.end", List.of(current), action);
            case "Émettre la facture" -> confirm("invoice.issue", List.of(current), action);
            case "Publier" -> confirm("contract.transition", List.of(current, "PUBLISHED"), action);
            case "Annuler" -> confirm("contract.transition", List.of(current, "CANCELLED"), action);
            case "Accepter le contrat" -> confirm("contract.transition", List.of(current, "ACCEPTED"), action);
            case "Livrer" -> confirm("contract.transition", List.of(current, "DELIVERED"), action);
            case "Valider" -> confirm("contract.transition", List.of(current, "VALIDATED"), action);
            case "Contester" -> confirm("contract.transition", List.of(current, "DISPUTED"), action);
            case "Archiver" -> confirm("contract.transition", List.of(current, "ARCHIVED"), action);
            default -> throw new IllegalArgumentException(action);
        }
    }

    @Override
    public void tick() {
        // After 10 seconds without a reply, pending is released so the buttons and Réessayer come
        // back. Retry still holds the same request.
        if (pending && System.currentTimeMillis() - sentAt > 10_000L) {
            pending = false;
            status = "Réponse absente. Réessayer conserve l'identifiant de l'opération.";
            rebuild();
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Le monde reste visible à travers le panneau : aucune obstruction parasite de l'interface.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // The panel frame comes first, then the top accent strip and the sidebar fill drawn over
        // it.
        IndustrialPanel.draw(g, left, top, panelWidth, panelHeight, -12428949, -15656154);
        g.fill(left, top, left + panelWidth, top + 3, -8610316);
        g.fill(left, top + 3, left + sidebar, top + panelHeight, -14667196);
        g.drawString(this.font, society ? "SOCIÉTÉS" : "COPAINMODS", left + 8, top + 12, -4482305, false);
        g.drawString(this.font, view.section() + "  •  Les Coupaing", left + sidebar + 8, top + 12, -2366465, false);
        // Detail mode reserves room for the action lines using the same formula as rebuild, so the
        // text stops above the buttons.
        if (selected >= 0 && selected < view.rows().size()) {
            Messages.Row row = view.rows().get(selected);
            int actionsReserve = ((row.actions().size() + 1) / 2) * 22;
            int detailHeight = Math.max(0, panelHeight - 125 - actionsReserve);
            int y = top + 85;
            // Detail text is wrapped to the content column, then drawn 11 pixels apart from
            // detailScroll until y passes the reserved height.
            List<net.minecraft.util.FormattedCharSequence> lines = this.font.split(
                Component.literal(row.detail()), panelWidth - sidebar - 24);
            for (int index = detailScroll; index < lines.size() && y <= top + 85 + detailHeight; index++, y += 11)
                g.drawString(this.font, lines.get(index), left + sidebar + 8, y, -2762519, false);
        } else if (view.rows().isEmpty()) {
            g.drawString(this.font, pending ? "Chargement…" : "Aucun enregistrement accessible.",
                left + sidebar + 8, top + 62, -5656119, false);
        }
        // The status is cut to the column width here; the full text appears as a tooltip further
        // down.
        String visible = this.font.plainSubstrByWidth(status, panelWidth - sidebar - 20);
        g.drawString(this.font, visible, left + sidebar + 8, top + panelHeight - 18, pending ? -7685633 : -3951642, false);
        // Widgets are drawn after the panel so they sit on top of it; the status tooltip comes
        // last so it covers the widgets.
        super.render(g, mouseX, mouseY, delta);
        // Hovering the status strip, right of the sidebar in the bottom 24 pixels, shows the
        // untruncated status.
        if (!status.isEmpty() && mouseY > top + panelHeight - 24 && mouseY < top + panelHeight && mouseX > left + sidebar)
            g.renderComponentTooltip(this.font, List.of(Component.literal(status)), mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel scrolls whatever is under the pointer; a positive scrollY (wheel up) lowers
        // the offset. Rebuild clamps the sidebar offset.
        if (mouseX < left + sidebar) {
            navigationOffset -= (int) scrollY;
            rebuild();
        } else if (selected >= 0 && selected < view.rows().size()) {
            int lines = this.font.split(Component.literal(view.rows().get(selected).detail()),
                panelWidth - sidebar - 24).size();
            // Detail scrolling is clamped here to the last wrapped line and needs no rebuild,
            // because render reads detailScroll directly.
            detailScroll = Math.max(0, Math.min(Math.max(0, lines - 1), detailScroll - (int) scrollY));
        } else {
            // Only the lower bound is enforced here; rebuild clamps the upper bound.
            scroll = Math.max(0, scroll - (int) scrollY);
            rebuild();
        }
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the registry is open.
        return false;
    }

    /**
     * Collects a name, a description and an activity for "company.create". It reads the fee and
     * the bank option from the parent's current view.
     */
    private static final class CompanyForm extends Screen {
        private final RegistryScreen parent;
        private net.minecraft.client.gui.components.EditBox name;
        private net.minecraft.client.gui.components.EditBox description;
        private String activity = "GENERAL";
        /**
         * Values typed before a resize, restored when init recreates the boxes.
         */
        private String savedName = "";
        private String savedDescription = "";
        private int x;
        private int y;
        private int w;
        /**
         * Display names for the activity codes sent to the server.
         */
        private static final java.util.Map<String, String> LABELS = java.util.Map.ofEntries(
            java.util.Map.entry("GENERAL", "Général"), java.util.Map.entry("INDUSTRY", "Industrie"),
            java.util.Map.entry("ENERGY", "Énergie"), java.util.Map.entry("RETAIL", "Commerce"),
            java.util.Map.entry("LOGISTICS", "Transport"), java.util.Map.entry("BANK", "Banque"),
            java.util.Map.entry("CONSTRUCTION", "Construction"), java.util.Map.entry("AGRICULTURE", "Agriculture"),
            java.util.Map.entry("REAL_ESTATE", "Immobilier"), java.util.Map.entry("SERVICES", "Services"),
            java.util.Map.entry("MANUFACTURING", "Production"));

        /**
         * Takes the label of the row whose id is "creation:fee" and strips "Immatriculation : ".
         * Without such a row it returns "indisponible".
         */
        private String fee() {
            return parent.view.rows().stream().filter(row -> row.id().equals("creation:fee"))
                .map(row -> row.label().replace("Immatriculation : ", "")).findFirst().orElse("indisponible");
        }

        CompanyForm(RegistryScreen parent) {
            super(Component.literal("Créer ma société"));
            this.parent = parent;
        }

        @Override
        protected void init() {
            // Init runs again on resize and recreates the boxes, so the current text is saved
            // first.
            if (name != null) {savedName = name.getValue(); savedDescription = description.getValue();}
            w = Math.min(360, width - 24);
            x = (width - w) / 2;
            y = Math.max(8, (height - 204) / 2);

            name = new net.minecraft.client.gui.components.EditBox(font, x + 12, y + 36, w - 24, 20,
                Component.literal("Nom"));
            name.setMaxLength(48);
            name.setValue(savedName);
            name.setHint(Component.literal("Nom de la société"));
            addRenderableWidget(name);

            description = new net.minecraft.client.gui.components.EditBox(font, x + 12, y + 76, w - 24, 20,
                Component.literal("Description"));
            description.setMaxLength(256);
            description.setValue(savedDescription);
            description.setHint(Component.literal("Présente ton activité"));
            addRenderableWidget(description);

            java.util.ArrayList<String> activities = new java.util.ArrayList<>(List.of("GENERAL", "INDUSTRY", "ENERGY",
                "RETAIL", "LOGISTICS", "CONSTRUCTION", "AGRICULTURE", "REAL_ESTATE", "SERVICES", "MANUFACTURING"));
            // "BANK" is only offered when the parent's view contains a row with id "license:bank".
            if (parent.view.rows().stream().anyMatch(row -> row.id().equals("license:bank"))) activities.add("BANK");
            // A remembered activity that is no longer offered falls back to "GENERAL".
            if (!activities.contains(activity)) activity = "GENERAL";
            var activityButton = net.minecraft.client.gui.components.CycleButton
                .builder((String value) -> Component.literal(LABELS.get(value))).withValues(activities)
                .withInitialValue(activity).create(x + 12, y + 112, w - 24, 20, Component.literal("Activité"),
                (button, value) -> activity = value);
            addRenderableWidget(activityButton);

            addRenderableWidget(Button.builder(Component.literal("Retour"), button -> onClose())
                .bounds(x + 12, y + 174, 82, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Créer — " + fee()), button -> {
                // The button does nothing while either text field is blank.
                if (name.getValue().isBlank() || description.getValue().isBlank()) return;
                // Arguments are the trimmed name, the trimmed description, the activity code and
                // only the digits of the fee: "1 500 C$" gives "1500".
                List<String> args = List.of(name.getValue().trim(), description.getValue().trim(), activity,
                    fee().replaceAll("[^0-9]", ""));
                // Confirming returns to the parent and sends there. Cancelling reopens this form,
                // whose init restores the typed values.
                minecraft.setScreen(new ConfirmScreen(confirmed -> {
                    if (confirmed) {minecraft.setScreen(parent); parent.send(new Messages.Request(
                        be.dalbevo.copainmods.commerce.CommerceOperations.id(), "company.create", args));} else minecraft.setScreen(this);
                }, Component.literal("Créer " + args.get(0) + " ?"), Component.literal(
                    "Activité : " + LABELS.get(activity) + ". Immatriculation : " + fee()
                    + ". Le compte professionnel est ouvert si la transaction réussit.")));
            }).bounds(x + 100, y + 174, w - 112, 20).build());
        }

        @Override
        public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

        @Override
        public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            IndustrialPanel.draw(g, x, y, w, 204, -8610316, -15656154);
            g.drawString(font, title, x + 12, y + 12, -11152, false);
            g.drawString(font, "Nom", x + 12, y + 25, -2762519, false);
            g.drawString(font, "Description", x + 12, y + 65, -2762519, false);
            g.drawString(font, "Seule la banque nécessite une licence admin.", x + 12, y + 145,
                -3818584, false);
            super.render(g, mouseX, mouseY, partialTick);
        }

        @Override
        public void onClose() {minecraft.setScreen(parent);}

        @Override
        public boolean isPauseScreen() {return false;}
    }

    /**
     * Generic form with one text box per label. It sends every box's value, in label order, as the
     * action's arguments.
     */
    private static final class FormScreen extends Screen {
        private final RegistryScreen parent;
        private final String action;
        private final List<String> labels;
        private final List<String> defaults;
        /**
         * One box per label, in label order; the values become the request arguments.
         */
        private final List<net.minecraft.client.gui.components.EditBox> fields = new java.util.ArrayList<>();
        private int x;
        private int y;
        private int w;

        FormScreen(RegistryScreen parent, String action, List<String> labels, List<String> defaults) {
            super(Component.literal(ActionCatalog.get(action).title()));
            this.parent = parent;
            this.action = action;
            this.labels = labels;
            this.defaults = defaults;
        }

        @Override
        protected void init() {
            // Values typed before a resize are read before the boxes are recreated.
            List<String> current = fields.stream().map(field -> field.getValue()).toList();
            fields.clear();
            // Rows are at most 35 pixels apart and shrink to fit the height. With height 300 and 5
            // labels, 230 / 5 = 46, so 35 is used.
            int spacing = Math.min(35, (height - 70) / Math.max(1, labels.size()));
            w = Math.min(410, width - 24);
            x = (width - w) / 2;
            y = Math.max(6, (height - (labels.size() * spacing + 62)) / 2);
            for (int i = 0; i < labels.size(); i++) {
                var field = new net.minecraft.client.gui.components.EditBox(font, x + 8, y + 24 + i * spacing,
                    w - 16, 18, Component.literal(labels.get(i)));
                field.setMaxLength(256);
                // A value typed earlier wins over the given default, and fields with neither start
                // empty.
                field.setValue(i < current.size() ? current.get(i) : i < defaults.size() ? defaults.get(i) : "");
                field.setTooltip(Tooltip.create(Component.literal(labels.get(i))));
                fields.add(field);
                addRenderableWidget(field);
            }
            int buttonY = y + labels.size() * spacing + 25;
            addRenderableWidget(Button.builder(Component.literal("Retour"), button -> onClose())
                .bounds(x + 8, buttonY, 90, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Vérifier et confirmer"), button -> {
                List<String> args = fields.stream().map(net.minecraft.client.gui.components.EditBox::getValue).toList();
                // Obligation-type actions get a note that no automatic payment happens; others get
                // a generic server-validation note.
                String consequence = java.util.Set.of("contract.create", "employment.propose", "government.project")
                    .contains(action)
                    ? "Les montants décrivent une obligation ou une proposition RP. Aucun paiement automatique."
                    : "Les informations seront validées par le serveur et enregistrées dans le registre RP.";
                // For money movements, the last field is read as the amount and the first as the
                // account, and for "company.pay" the second as the employee.
                if (java.util.Set.of("company.deposit", "company.withdraw", "company.pay").contains(action))
                    consequence = "Mouvement réel de " + args.get(args.size() - 1) + " C$ sur le compte professionnel "
                        + args.get(0) + (action.equals("company.pay") ? " vers le salarié " + args.get(1) : "")
                        + ". Le serveur vérifiera la direction et les fonds.";
                // Confirming returns to the parent and sends there; cancelling returns to this
                // form.
                minecraft.setScreen(new ConfirmScreen(confirmed -> {
                    if (confirmed) {
                        minecraft.setScreen(parent);
                        parent.send(new Messages.Request(be.dalbevo.copainmods.commerce.CommerceOperations.id(),
                            action, args));
                    } else minecraft.setScreen(this);
                }, Component.literal("Confirmer la saisie"), Component.literal(consequence)));
            }).bounds(x + 104, buttonY, w - 112, 20).build());
        }

        @Override
        public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Sous-écran volontairement transparent.
        }

        @Override
        public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Recomputes the same spacing as init so the panel height matches the field layout.
            int panelHeight = labels.size() * Math.min(35, (height - 70) / Math.max(1, labels.size())) + 54;
            IndustrialPanel.draw(g, x, y - 5, w, panelHeight, -8610316, -15656154);
            g.drawString(font, title, x + 8, y + 2, -4482305, false);
            int spacing = Math.min(35, (height - 70) / Math.max(1, labels.size()));
            for (int i = 0; i < labels.size(); i++)
                g.drawString(font, font.plainSubstrByWidth(labels.get(i), w - 16), x + 8, y + 14 + i * spacing,
                    -3418641, false);
            super.render(g, mouseX, mouseY, partialTick);
        }

        @Override public void onClose() {minecraft.setScreen(parent);}
        @Override public boolean isPauseScreen() {return false;}
    }
}
