package be.dalbevo.copainmods.client.screens;

import be.dalbevo.copainmods.administration.ActionCatalog;
import be.dalbevo.copainmods.network.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RegistryScreen extends Screen {
    public static final List<String> SECTIONS = List.of("Profil", "Citoyens", "Entreprises", "Associés", "Emplois", "Commerces",
            "Contrats", "Factures", "Propriétés", "Banque", "Mairie", "Élections", "Justice", "Statistiques", "Paramètres", "Diagnostic");

    private Messages.View view = new Messages.View("Entreprises", "", List.of(), 0, false);

    private int selected = -1, scroll, detailScroll, left, top, panelWidth, panelHeight, sidebar;

    private boolean requested, pending;
    private long sentAt;
    private Messages.Request retry, correction;
    private String status = "", search = "";
    private EditBox searchBox;
    private int navigationOffset;

    public RegistryScreen() {
        super(Component.literal("CopainMods"));
    }

    public RegistryScreen(Messages.View initial) { this(); view = initial; requested = true; }

    private Button button(String label, int x, int y, int w, Runnable work) {
        Button b = Button.builder(Component.literal(label), unused -> work.run()).bounds(x, y, w, 20).build();
        b.setTooltip(Tooltip.create(Component.literal(label))); addRenderableWidget(b); return b;
    }

    @Override
    protected void init() {
        panelWidth = Math.min(760, width - 12); panelHeight = Math.min(440, height - 12);
        left = (width - panelWidth) / 2; top = (height - panelHeight) / 2; sidebar = 100;
        rebuild(); if (!requested) { requested = true; load("Entreprises", 0); }
    }

    private void rebuild() {
        clearWidgets(); int navCount = Math.max(3, (panelHeight - 94) / 23);
        navigationOffset = Math.max(0, Math.min(navigationOffset, Math.max(0, SECTIONS.size() - navCount)));
        for (int i = navigationOffset; i < Math.min(SECTIONS.size(), navigationOffset + navCount); i++) {
            String section = SECTIONS.get(i); button(section, left + 6, top + 32 + (i - navigationOffset) * 23, sidebar - 12,
                    () -> load(section, 0));
        }
        button("↑", left + 6, top + panelHeight - 51, 40, () -> { navigationOffset -= navCount; rebuild(); }).active = navigationOffset > 0;
        button("↓", left + 50, top + panelHeight - 51, 40, () -> { navigationOffset += navCount; rebuild(); })
                .active = navigationOffset + navCount < SECTIONS.size();
        button("Fermer", left + 6, top + panelHeight - 26, sidebar - 12, this::onClose);
        int x = left + sidebar + 8; int contentWidth = panelWidth - sidebar - 16;
        button("Actualiser", x, top + 30, 74, () -> load(view.section(), view.page())).active = !pending;
        searchBox = new EditBox(font, x + 78, top + 30, Math.max(20, contentWidth - 124), 20, Component.literal("Rechercher"));
        searchBox.setMaxLength(64); searchBox.setValue(search); addRenderableWidget(searchBox);
        button("OK", x + contentWidth - 42, top + 30, 42, () -> { search = searchBox.getValue(); load(view.section(), 0); }).active = !pending;
        if (selected < 0 && retry != null && !pending) button("Réessayer", x, top + panelHeight - 49, 88, () -> send(retry));
        if (selected < 0 && correction != null && !pending) button("Corriger", x + 92, top + panelHeight - 49, 88,
                () -> form(correction.action(), ActionCatalog.get(correction.action()).labels(), correction.args()));

        int visible = Math.max(1, (panelHeight - 142) / 22); scroll = Math.max(0, Math.min(scroll,
                Math.max(0, view.rows().size() - visible)));
        if (selected < 0) {
            for (int i = scroll; i < Math.min(view.rows().size(), scroll + visible); i++) {
                int index = i; Messages.Row row = view.rows().get(i); button(font.plainSubstrByWidth(row.label(), contentWidth - 16),
                        x, top + 58 + (i - scroll) * 22, contentWidth, () -> { selected = index; detailScroll = 0; rebuild(); });
            }
            int y = top + panelHeight - 77; button("↑", x, y, 28, () -> { scroll = Math.max(0, scroll - visible); rebuild(); });
            button("↓", x + 32, y, 28, () -> { scroll += visible; rebuild(); });
            int pageWidth = Math.min(64, (contentWidth - 70) / 2);
            button("Page −", x + 66, y, pageWidth, () -> load(view.section(), Math.max(0, view.page() - 1))).active = !pending && view.page() > 0;
            button("Page +", x + 70 + pageWidth, y, pageWidth, () -> load(view.section(), view.page() + 1)).active = !pending && view.more();
        } else if (selected < view.rows().size()) {
            Messages.Row row = view.rows().get(selected); button("← Retour", x, top + 58, 70, () -> { selected = -1; rebuild(); });
            if (!row.id().isEmpty()) button("Copier l'UUID", x + 74, top + 58, 100, () -> {
                minecraft.keyboardHandler.setClipboard(row.id()); status = "UUID copié.";
            });
            int y = top + panelHeight - 30 - ((row.actions().size() + 1) / 2) * 22; int index = 0;
            for (String action : row.actions()) {
                int w = Math.min(130, (contentWidth - 8) / 2); String label = action.startsWith("@")
                        ? ActionCatalog.get(action.substring(1).split("\\|", -1)[0]).title() + (action.endsWith("|true") ? " : oui"
                        : action.endsWith("|false") ? " : non" : "") : action;
                Button b = button(font.plainSubstrByWidth(label, w - 8), x + (index % 2) * (w + 4), y + (index / 2) * 22, w,
                () -> act(action, row)); b.setTooltip(Tooltip.create(Component.literal(label))); b.active = !pending; index++;
            }
        }
    }

    private void load(String section, int page) {
        if (pending) return;
        if (!section.equals(view.section())) search = ""; selected = -1; scroll = 0;
        send(new Messages.Request(UUID.randomUUID(), "view", List.of(section, Integer.toString(page), search)));
    }

    private void send(Messages.Request request) {
        if (pending) return; pending = true; sentAt = System.currentTimeMillis(); retry = request;
        status = "Synchronisation…"; PacketDistributor.sendToServer(request); rebuild();
    }

    public void receive(Messages.View response) {
        Messages.Request completed = retry; pending = false; status = response.message();
        // Unconfirmed or throttled requests keep the same request (and id) for a retry; refused ones can be corrected.
        boolean uncertain = status.contains("non confirmée") || status.startsWith("Veuillez patienter"); retry = uncertain ? completed : null;
        correction = !uncertain && completed != null && !completed.action().equals("view")
                && (status.startsWith("Refus") || status.startsWith("Date ou durée")) ? completed : null;
        view = response; selected = -1; scroll = 0; rebuild();
    }

    private void form(String action, List<String> labels, List<String> defaults) {
        minecraft.setScreen(new FormScreen(this, action, labels, defaults));
    }

    private void confirm(String action, List<String> args, String label) {
        minecraft.setScreen(new ConfirmScreen(ok -> {
            minecraft.setScreen(this); if (ok) send(new Messages.Request(UUID.randomUUID(), action, args));
        }, Component.literal(label), Component.literal("Confirmer cette opération RP ? Les droits sont vérifiés par le serveur.")));
    }

    private void act(String action, Messages.Row row) {
        String id = row.id();
        if (action.equals("Configurer les touches")) { minecraft.setScreen(new KeyBindsScreen(this, minecraft.options)); return; }
        if (action.startsWith("@")) {
            // "@actionId|arg1|arg2..." refers to a catalog action with prefilled arguments
            String[] parts = action.substring(1).split("\\|", -1);
            ActionCatalog.Action spec = ActionCatalog.get(parts[0]);
            List<String> defaults = parts.length > 1 ? List.of(Arrays.copyOfRange(parts, 1, parts.length))
                    : id.isEmpty() ? List.of() : List.of(id);

            if (defaults.size() == spec.labels().size()) confirm(spec.id(), defaults, spec.title());
            else form(spec.id(), spec.labels(), defaults);
            return;
        }
        switch (action) {
            case "Recruter" -> form("employment.propose", List.of("UUID entreprise", "UUID joueur salarié", "Poste",
                    "Salaire entier (non versé automatiquement)", "Fréquence salariale en heures (min. 1)"), List.of(id));
            case "Lier un bien" -> form("property.link", List.of("UUID entreprise", "UUID du bien EstateMod",
                    "Nom de l'établissement"), List.of(id));
            default -> {
                switch (action) {
                case "Lier mon compte" -> confirm("account.link", List.of(id), action);
                case "Publier" -> confirm("contract.transition", List.of(id, "PUBLISHED"), action);
                case "Annuler" -> confirm("contract.transition", List.of(id, "CANCELLED"), action);
                case "Accepter le contrat" -> confirm("contract.transition", List.of(id, "ACCEPTED"), action);
                case "Livrer" -> confirm("contract.transition", List.of(id, "DELIVERED"), action);
                case "Valider" -> confirm("contract.transition", List.of(id, "VALIDATED"), action);
                case "Contester" -> confirm("contract.transition", List.of(id, "DISPUTED"), action);
                case "Archiver" -> confirm("contract.transition", List.of(id, "ARCHIVED"), action);
                case "Dissoudre" -> confirm("company.dissolve", List.of(id), action);
                case "Accepter l'emploi" -> confirm("employment.accept", List.of(id), action);
                case "Terminer l'emploi" -> confirm("employment.end", List.of(id), action);
                case "Émettre la facture" -> confirm("invoice.issue", List.of(id), action);
                default -> throw new IllegalArgumentException(action);
            }
            }
        }
    }

    @Override
    public void tick() {
        if (pending && System.currentTimeMillis() - sentAt > 10_000L) {
            pending = false; status = "Réponse absente. Réessayer conserve l'identifiant de l'opération."; rebuild();
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0xB0101018); g.fill(left, top, left + panelWidth, top + panelHeight, 0xFF20212D);
        g.fill(left, top, left + panelWidth, top + 3, 0xFF9670E8); g.fill(left, top + 3, left + sidebar, top + panelHeight, 0xFF181923);
        g.drawString(font, "COPAINMODS", left + 8, top + 12, 0xFFBB9AFF, false);
        g.drawString(font, view.section() + "  •  Les Coupaing", left + sidebar + 8, top + 12, 0xFFDBE3FF, false);
        if (selected >= 0 && selected < view.rows().size()) {
            Messages.Row row = view.rows().get(selected); int available = Math.max(0, panelHeight - 125 - ((row.actions().size() + 1) / 2) * 22);
            int y = top + 85; List<FormattedCharSequence> lines = font.split(Component.literal(row.detail()), panelWidth - sidebar - 24);
            for (int i = detailScroll; i < lines.size() && y <= top + 85 + available; i++, y += 11) g.drawString(font, lines.get(i), left + sidebar + 8, y, 0xFFD5D8E9, false);
        } else if (view.rows().isEmpty()) g.drawString(font, pending ? "Chargement…" : "Aucun enregistrement accessible.",
                left + sidebar + 8, top + 62, 0xFFA9B1C9, false);
        String shown = font.plainSubstrByWidth(status, panelWidth - sidebar - 20); g.drawString(font, shown, left + sidebar + 8,
                top + panelHeight - 18, pending ? 0xFF8AB9FF : 0xFFC3B3E6, false); super.render(g, mx, my, pt);
        if (!status.isEmpty() && my > top + panelHeight - 24 && my < top + panelHeight && mx > left + sidebar)
            g.renderComponentTooltip(font, List.of(Component.literal(status)), mx, my);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX < left + sidebar) { navigationOffset -= (int) scrollY; rebuild(); return true; }
        if (selected >= 0 && selected < view.rows().size()) {
            int lines = font.split(Component.literal(view.rows().get(selected).detail()), panelWidth - sidebar - 24).size();
            detailScroll = Math.max(0, Math.min(Math.max(0, lines - 1), detailScroll - (int) scrollY));
        } else { scroll = Math.max(0, scroll - (int) scrollY); rebuild(); }
        return true;
    }

    @Override public boolean isPauseScreen() { return false; }

    private static final class FormScreen extends Screen {
        private final RegistryScreen parent;
        private final String action;
        private final List<String> labels, defaults;
        private final List<EditBox> fields = new ArrayList<>();
        private int x, y, w;

        FormScreen(RegistryScreen parent, String action, List<String> labels, List<String> defaults) {
            super(Component.literal(ActionCatalog.get(action).title()));
            this.parent = parent; this.action = action; this.labels = labels; this.defaults = defaults;
        }

        @Override
        protected void init() {
            // Keep typed values across re-initialisation (e.g. window resize)
            List<String> saved = fields.stream().map(EditBox::getValue).toList(); fields.clear();
            int spacing = Math.min(35, (height - 70) / Math.max(1, labels.size()));
            w = Math.min(410, width - 24); x = (width - w) / 2; y = Math.max(6, (height - (labels.size() * spacing + 62)) / 2);
            for (int i = 0; i < labels.size(); i++) {
                EditBox f = new EditBox(font, x + 8, y + 24 + i * spacing, w - 16, 18, Component.literal(labels.get(i)));
                f.setMaxLength(256); f.setValue(i < saved.size() ? saved.get(i) : i < defaults.size() ? defaults.get(i) : "");
                f.setTooltip(Tooltip.create(Component.literal(labels.get(i)))); fields.add(f); addRenderableWidget(f);
            }
            int bottom = y + labels.size() * spacing + 25;
            addRenderableWidget(Button.builder(Component.literal("Retour"), b -> onClose()).bounds(x + 8, bottom, 90, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Vérifier et confirmer"), b -> {
                List<String> values = fields.stream().map(EditBox::getValue).toList();
                String explanation = Set.of("contract.create", "employment.propose", "government.project").contains(action)
                        ? "Les montants décrivent une obligation ou une proposition RP. Aucun paiement automatique."
                        : "Les informations seront validées par le serveur et enregistrées dans le registre RP.";
                minecraft.setScreen(new ConfirmScreen(ok -> {
                    if (ok) { minecraft.setScreen(parent); parent.send(new Messages.Request(UUID.randomUUID(), action, values)); }
                    else minecraft.setScreen(this);
                }, Component.literal("Confirmer la saisie"), Component.literal(explanation)));
            }).bounds(x + 104, bottom, w - 112, 20).build());
        }

        @Override
        public void render(GuiGraphics g, int mx, int my, float pt) {
            g.fill(0, 0, width, height, 0xF0181923); g.drawString(font, title, x + 8, y + 2, 0xFFBB9AFF, false);
            int spacing = Math.min(35, (height - 70) / Math.max(1, labels.size()));
            for (int i = 0; i < labels.size(); i++)
                g.drawString(font, font.plainSubstrByWidth(labels.get(i), w - 16), x + 8, y + 14 + i * spacing, 0xFFCBD5EF, false);
            super.render(g, mx, my, pt);
        }

        @Override public void onClose() { minecraft.setScreen(parent); }
        @Override public boolean isPauseScreen() { return false; }
    }
}
