/*
 * Shows a client-side panel for the server's nations feature in one of three modes, chosen by the
 * current View. If the View carries citizens, it shows a tabbed citizens list. If it carries
 * territories, it shows a territory list. Otherwise it shows the founding form, a pending founding
 * offer, or a paged list of civilisations. Every server action goes through send, which tags a
 * Messages.Request with a fresh UUID, stores it and marks the screen busy; receive later applies
 * only the reply carrying that token. Widgets are never updated in place: rebuild saves text-field
 * contents, clears everything and recreates the widgets for the current mode, render draws the
 * matching text each frame, and tick switches to a timed-out state after 30 seconds without a
 * reply.
 */
package be.dalbevo.copainmods.client.screens;

import be.dalbevo.copainmods.client.ui.IndustrialButton;
import be.dalbevo.copainmods.client.ui.IndustrialPanel;
import be.dalbevo.copainmods.nations.NationsNetwork;
import be.dalbevo.copainmods.network.Messages;
import be.dalbevo.copainmods.territories.TerritoryStatus;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NationsScreen extends Screen {
    /**
     * Latest data from the server; replaced whole on successful replies and rebuilt around the old
     * data on failed ones.
     */
    private NationsNetwork.View view;
    /**
     * Panel geometry computed in init, plus the index of the first visible row; scroll is shared
     * by all list modes and reset to 0 when a new view or tab arrives.
     */
    private int left, top, w, h, scroll;
    /**
     * form shows the founding fields; busy is true from send until the matching reply and disables
     * nearly every button; timedOut flips once per busy period after 30 seconds.
     */
    private boolean form, busy, timedOut;
    /**
     * pending is the token of the request in flight, or null when none is expected; sent is its
     * send time in milliseconds, used for the 30-second check.
     */
    private UUID pending; private long sent; private String message = "";
    /**
     * Field contents copied out by remember so they survive each rebuild, which throws the EditBox
     * objects away.
     */
    private String nameValue = "", slugValue = "", colorValue = "00FFFF", descriptionValue = "";
    private EditBox name, slug, color, description, invite;
    private String inviteValue = "";
    /**
     * Id (row[0] of citizenRows) of the highlighted citizen or invitation; empty means nothing is
     * selected.
     */
    private String selected = "";
    /**
     * Action name waiting for a second click, nation.leave or nation.expel; empty when no
     * confirmation is shown.
     */
    private String confirmation = "";
    private int citizensTab; // 0 invitations reçues, 1 citoyens, 2 invitations envoyées

    /**
     * Opens in founding-form mode when the view asks for it, and shows the view's message until a
     * request replaces it.
     */
    public NationsScreen(NationsNetwork.View view) {
        super(Component.literal("CopainNations · Civilisations"));
        this.view = view; this.form = view.create(); this.message = view.message();
    }

    public void receive(NationsNetwork.View next) {
        // While a request is in flight, a reply with a different token is dropped, so only the
        // answer to the latest send is applied; with no pending request any reply is taken.
        if (pending != null && !pending.toString().equals(next.token())) return;
        busy = false; timedOut = false; pending = null; message = next.message();
        // Success replaces the whole view and clears scroll, selection and confirmation, since row
        // positions and ids from the old view may not exist in the new one.
        if (!next.failed()) {
            view = next;
            form = next.create();
            scroll = 0;
            selected = "";
            confirmation = "";
        } else {
            // On failure the reply's token and message are kept, but rows, paging, offer, citizens
            // and territories come from the previous view and the current form flag is carried
            // over, so the user stays on the same page with the error shown.
            view = new NationsNetwork.View(next.token(), next.message(), view.ownTown(), view.rows(), view.more(), view.after(),
            view.offer(), true, form, view.citizens(), view.territories());
        }
        // Rebuilt in both cases so buttons disabled while busy become active again.
        rebuild();
    }

    @Override
    protected void init() {
        // The panel is at most 520 by 300 and keeps an 8-pixel margin on smaller windows; a
        // 400-wide window gives w = 384 and left = 8.
        w = Math.min(520, width - 16); h = Math.min(300, height - 16);
        left = (width - w) / 2; top = (height - h) / 2;
        rebuild();
    }


    /**
     * A non-null name means all four founding fields exist, since rebuild creates and clears them
     * together, while the invite box exists on its own.
     */
    private void remember() {
        if (invite != null) inviteValue = invite.getValue();
        if (name == null) return;
        nameValue = name.getValue();
        slugValue = slug.getValue();
        colorValue = color.getValue();
        descriptionValue = description.getValue();
    }

    private void rebuild() {
        // receive can reach this before the screen is initialised; init calls rebuild again once
        // the client is set.
        if (minecraft == null) return;
        // Must run before clearWidgets so typed text is not lost.
        remember();
        clearWidgets();
        // Dropping the references keeps a later remember from reading boxes that are no longer on
        // screen.
        description = color = slug = name = invite = null;
        // Citizens take precedence over territories; each of those modes builds all of its own
        // widgets, including the close button.
        if (view.citizens() != null) { citizensWidgets(); return; }
        if (view.territories() != null) { territoryWidgets(); return; }
        int buttonY = top + h - 29;
        if (form) {
            int half = (w - 36) / 2;
            name = field(left + 12, top + 59, half, nameValue, 48, "Nom de l’implantation");
            slug = field(left + 24 + half, top + 59, half, slugValue, 32, "Nom court, ex. valmont");
            color = field(left + 12, top + 105, half, colorValue, 6, "Couleur, ex. 00FFFF");
            description = field(left + 24 + half, top + 105, half, descriptionValue, 256, "Description");
            button("Préparer le devis", left + 12, buttonY, w / 2 - 18, () -> { remember(); send("nation.quote", List.of(nameValue, slugValue, colorValue, descriptionValue)); }, !busy);
            button("Retour", left + w / 2 + 6, buttonY, w / 2 - 18, () -> { form = false; rebuild(); }, !busy);
        } else if (view.offer() != null) {
            NationsNetwork.Offer o = view.offer();
            // REVIEW freezes the operation: both action buttons stay disabled.
            boolean terminal = o.state().equals("REVIEW");
            // A DEVIS offer is confirmed for its fee; any other state resumes the operation, and
            // both paths send nation.confirm with the operation id.
            String action = o.state().equals("DEVIS") ? "Confirmer " + format(o.fee()) + " C$" : "Reprendre l’opération";
            button(action, left + 12, buttonY, w / 2 - 18, () -> send("nation.confirm", List.of(o.operation())), !busy && !terminal);
            // Cancelling a DEVIS quote sends nation.discard with no arguments; later states cancel
            // the stored operation by its id.
            button("Annuler", left + w / 2 + 6, buttonY, w / 2 - 18, () -> send(o.state().equals("DEVIS") ? "nation.discard" : "nation.cancel", o.state().equals("DEVIS") ? List.of() : List.of(o.operation())), !busy && !terminal);
        } else {
            button("Citoyens", left + 12, top + h - 49, 100, () -> send("nation.members", List.of()), !busy);
            button("Territoires", left + 116, top + h - 49, 100, () -> send("nation.territories", List.of()), !busy && !view.ownTown().isBlank());
            // Founding is only offered to a player without a town, and only when the last reply
            // did not fail.
            button("Fonder une implantation", left + 12, buttonY, w / 2 - 18, () -> { form = true; rebuild(); }, !busy && !view.failed() && view.ownTown().isBlank());
            button("Actualiser", left + w / 2 + 6, buttonY, w / 2 - 18, () -> send("nation.view", List.of()), !busy);
            // When more rows exist, the next page is requested from the view's after cursor; on a
            // later page with nothing further, the button instead returns to the first page with
            // no cursor.
            if (view.more()) {
                button("Page suivante", left + w - 132, top + h - 49, 120, () -> send("nation.view", List.of(view.after())), !busy);
            } else if (!view.after().isBlank()) {
                button("Première page", left + w - 132, top + h - 49, 120, () -> send("nation.view", List.of()), !busy);
            }
        }
        button("×", left + w - 29, top + 8, 20, this::onClose, true);
        if (view.offer() != null && !form) {
            button("Actualiser", left + w - 115, top + 43, 103, () -> send("nation.view", List.of()), !busy);
        }
        // The reference can only be copied once the offer has left the quote state and no request
        // is in flight.
        if (view.offer() != null && !form && !busy && !view.offer().state().equals("DEVIS")) {
            button("Copier la référence", left + 12, top + h - 49, Math.min(165, w - 24),
            () -> minecraft.keyboardHandler.setClipboard(view.offer().operation()), true);
        }
        // In this view the check button appears on the first rebuild after 30 busy seconds, which
        // tick triggers; it spans the bottom-left row where the navigation buttons sit.
        if (busy && System.currentTimeMillis() - sent > 30_000) {
            button("Vérifier la reprise", left + 12, top + h - 49, w - 24, () -> send("nation.view", List.of()), true);
        }
    }





    private void territoryWidgets() {
        NationsNetwork.Territories territories = view.territories();
        int y = top + 70;
        // Uses the same skipped slice and height limit as the territory branch of render, so each
        // Copier button lines up with the row drawn beside it, 36 pixels apart.
        for (NationsNetwork.Territory territory : territories.chunks().stream().skip(scroll).toList()) {
            if (y + 28 > top + h - 94) break;
            // Each lambda captures its own loop element, so every button copies that chunk's
            // dimension, coordinates and team.
            button("Copier", left + w - 77, y, 65, () -> minecraft.keyboardHandler.setClipboard(
            territory.dimension() + " [" + territory.x() + ", " + territory.z() + "] · équipe " + territory.team()), true);
            y += 36;
        }
        // Three equal buttons with 4-pixel gaps; with w = 520, third is 162 and the buttons start
        // at left + 12, left + 178 and left + 344.
        int third = (w - 32) / 3;
        button("Civilisations", left + 12, top + h - 29, third, () -> send("nation.view", List.of()), !busy);
        button("Actualiser", left + 16 + third, top + h - 29, third, () -> send("nation.territories", List.of()), !busy);
        button(territories.more() ? "Page suivante" : "Première page", left + 20 + third * 2, top + h - 29, third, () -> {
            // With more chunks available, the last chunk's dimension, x and z are sent as the
            // next-page cursor; otherwise, or when the page is empty, the empty argument list asks
            // for the first page.
            var last = territories.chunks().isEmpty() ? null : territories.chunks().getLast();
            send("nation.territories", territories.more() && last != null
            ? List.of(last.dimension(), Integer.toString(last.x()), Integer.toString(last.z())) : List.of());
        }, !busy);
        button("×", left + w - 29, top + 8, 20, this::onClose, true);
        // Shown only after tick has marked the request as timed out.
        if (busy && timedOut) {
            button("Vérifier l’état", left + 12, top + h - 51, w - 24, () -> send("nation.territories", List.of()), true);
        }
    }

    /**
     * Builds the current tab's rows as pairs of id and display label; the same list drives the row
     * buttons, the empty message in render and the scroll limit.
     */
    private List<String[]> citizenRows() {
        NationsNetwork.Citizens citizens = view.citizens();
        ArrayList<String[]> rows = new ArrayList<>();
        if (citizensTab == 0) {
            for (NationsNetwork.Invitation invitation : citizens.inbox()) {
                rows.add(new String[] { invitation.id(), invitation.town() + " · jusqu’au " + expiry(invitation.expiresAt()) });
            }
        } else if (citizensTab == 1) {
            for (NationsNetwork.Citizen member : citizens.members()) {
                rows.add(new String[] { member.id(), member.name() + (member.mayor() ? " · dirigeant" : "") });
            }
        } else {
            for (NationsNetwork.Invitation invitation : citizens.outbox()) {
                rows.add(new String[] { invitation.id(), invitation.playerName() + " · " + expiry(invitation.expiresAt()) });
            }
        }
        return rows;
    }

    /**
     * Formats epoch milliseconds in the client's default time zone as day/month hour:minute, with
     * no year.
     */
    private static String expiry(long epoch) {
        return java.time.Instant.ofEpochMilli(epoch).atZone(java.time.ZoneId.systemDefault())
        .format(java.time.format.DateTimeFormatter.ofPattern("dd/MM HH:mm"));
    }

    private void citizensWidgets() {
        NationsNetwork.Citizens citizens = view.citizens();
        int third = (w - 32) / 3;
        String[] labels = { "Invitations", "Citoyens", "Envoyées" };
        for (int i = 0; i < 3; i++) {
            // Copy of i so each tab lambda captures its own index.
            int tab = i;
            button((citizensTab == i ? "• " : "") + labels[i], left + 12 + i * (third + 4), top + 43, third, () -> {
                // Switching tab clears scroll, selection and any pending confirmation, since they
                // refer to the previous tab's rows.
                citizensTab = tab; scroll = 0; selected = ""; confirmation = ""; rebuild();
            }, !busy);
        }
        // Only a mayor on the citizens tab gets the invite field; the entered name or UUID is
        // trimmed before sending.
        if (citizensTab == 1 && citizens.mayor()) {
            invite = field(left + 12, top + 69, w - 116, inviteValue, 36, "Pseudo connecté ou UUID");
            button("Inviter", left + w - 96, top + 69, 84, () -> { remember(); send("nation.invite", List.of(inviteValue.trim())); }, !busy);
        }
        int rowY = top + 100;
        List<String[]> rows = citizenRows();
        for (String[] row : rows.stream().skip(scroll).toList()) {
            // Rows sit 24 pixels apart from top + 100 and stop 100 pixels above the bottom, so h =
            // 300 fits four rows; labels are cut to w - 58 pixels to leave room for the selection
            // marker.
            if (rowY + 20 > top + h - 100) break;
            button((selected.equals(row[0]) ? "› " : "") + minecraft.font.plainSubstrByWidth(row[1], w - 58), left + 12, rowY, w - 24,
            () -> { selected = row[0]; confirmation = ""; rebuild(); }, !busy);
            rowY += 24;
        }
        int actionY = top + h - 94;
        int half = (w - 30) / 2;
        // Leaving and expelling take two clicks: the first sets confirmation and this button sends
        // it, with the fixed word CONFIRMER for leaving or the selected member id for expelling.
        if (!confirmation.isBlank()) {
            button("Confirmer " + (confirmation.equals("nation.leave") ? "le départ" : "l’expulsion"), left + 12, actionY, half,
            () -> send(confirmation, List.of(confirmation.equals("nation.leave") ? "CONFIRMER" : selected)), !busy);
            button("Annuler", left + 18 + half, actionY, half, () -> { confirmation = ""; rebuild(); }, !busy);
        } else if (citizensTab == 0 && !selected.isBlank()) {
            button("Accepter", left + 12, actionY, half, () -> send("nation.accept", List.of(selected)), !busy);
            button("Refuser", left + 18 + half, actionY, half, () -> send("nation.decline", List.of(selected)), !busy);
        } else if (citizensTab == 1 && !view.ownTown().isBlank()) {
            // Expel is only offered to a mayor who has selected a member that is not a mayor; a
            // non-mayor gets the leave button instead, with or without a selection.
            if (citizens.mayor() && !selected.isBlank() && citizens.members().stream().anyMatch(m -> m.id().equals(selected) && !m.mayor())) {
                button("Expulser…", left + 12, actionY, half, () -> { confirmation = "nation.expel"; rebuild(); }, !busy);
            } else if (!citizens.mayor()) {
                button("Quitter la ville…", left + 12, actionY, half, () -> { confirmation = "nation.leave"; rebuild(); }, !busy);
            }
            // Member paging follows the same more/after cursor pattern as the civilisation list.
            button(citizens.more() ? "Page suivante" : "Première page", left + 18 + half, actionY, half,
            () -> send("nation.members", citizens.more() ? List.of(citizens.after()) : List.of()), !busy);
        } else if (citizensTab == 2 && citizens.mayor() && !selected.isBlank()) {
            button("Révoquer l’invitation", left + 12, actionY, w - 24, () -> send("nation.revoke", List.of(selected)), !busy);
        }
        button("Civilisations", left + 12, top + h - 29, half, () -> send("nation.view", List.of()), !busy);
        button("Actualiser", left + 18 + half, top + h - 29, half, () -> send("nation.members", List.of()), !busy);
        button("×", left + w - 29, top + 8, 20, this::onClose, true);
        if (busy && timedOut) button("Vérifier l’état", left + 12, top + h - 70, w - 24,
        () -> send("nation.members", List.of()), true);
    }

    /**
     * Creates a 20-pixel-high text box that uses the hint as both its message and its placeholder,
     * adds it to the screen and returns it so rebuild keeps a reference.
     */
    private EditBox field(int x, int y, int width, String value, int max, String hint) {
        EditBox box = new EditBox(font, x, y, width, 20, Component.literal(hint));
        box.setMaxLength(max); box.setValue(value); box.setHint(Component.literal(hint));
        addRenderableWidget(box); return box;
    }

    /**
     * Every button uses the same accent colour and ignores the pressed-button argument; enabled
     * maps to active, so disabled buttons still render.
     */
    private void button(String label, int x, int y, int width, Runnable action, boolean enabled) {
        IndustrialButton b = new IndustrialButton(x, y, width, 20, Component.literal(label), ignored -> action.run(), 0xFF00D5D9);
        b.active = enabled; addRenderableWidget(b);
    }

    /**
     * A fresh UUID per call makes any reply to an earlier request stale in receive; the rebuild
     * shows the disabled buttons at once.
     */
    private void send(String action, List<String> args) {
        pending = UUID.randomUUID(); busy = true; timedOut = false; sent = System.currentTimeMillis();
        message = "Traitement en cours…";
        PacketDistributor.sendToServer(new Messages.Request(pending, action, args));
        rebuild();
    }

    @Override
    public void tick() {
        // Runs once per busy period, because timedOut stops it repeating; the rebuild adds the
        // current mode's check button.
        if (busy && !timedOut && System.currentTimeMillis() - sent > 30_000) {
            timedOut = true; message = "Réponse en attente : vérifie l’opération avant toute nouvelle création."; rebuild();
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) { }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Semi-transparent dark tint over the whole window, drawn before the panel.
        g.fill(0, 0, width, height, 0x99070D16);
        IndustrialPanel.draw(g, left, top, w, h, 0xFF00D5D9, 0xFF10212D);
        g.drawString(font, "COPAINNATIONS", left + 12, top + 11, 0xFF00E3E7, false);
        g.drawString(font, font.plainSubstrByWidth(view.ownTown().isBlank() ? "Civilisations · Premier territoire" : view.ownTown(), w - 42), left + 12, top + 27, 0xFFB7D4DF, false);
        if (view.territories() != null) {
            text(g, "Territoires enregistrés · vérification FTB en lecture seule", top + 47, 0xFFA6C1CF);
            int y = top + 70;
            // Must match the skip and height limit in territoryWidgets so text and Copier buttons
            // stay aligned.
            for (var territory : view.territories().chunks().stream().skip(scroll).toList()) {
                if (y + 28 > top + h - 94) break;
                TerritoryStatus status = decodeTerritoryStatus(territory.status());
                g.drawString(font, font.plainSubstrByWidth(territory.dimension() + " [" + territory.x() + ", " + territory.z() + "]", w - 100),
                left + 12, y, 0xFFF0F5F7, false);
                g.drawString(font, font.plainSubstrByWidth(status.label(), w - 100),
                left + 12, y + 12, status.color(), false);
                y += 36;
            }
            if (view.territories().chunks().isEmpty()) text(g, "Aucun chunk enregistré sur cette page.", top + 77, 0xFFA6C1CF);
            // Each mode draws the message at its own height above its bottom buttons, in orange
            // when the view failed.
            text(g, message, top + h - 80, view.failed() ? 0xFFFFB384 : 0xFFA6C1CF);
            // Widgets are drawn over the text; the return keeps the main-view drawing below from
            // running.
            super.render(g, mouseX, mouseY, partialTick);
            return;
        }
        if (view.citizens() != null) {
            if (citizensTab != 1 || !view.citizens().mayor()) {
                text(g, "La citoyenneté et les accès FTB Teams se gèrent séparément.", top + 72, 0xFFA6C1CF);
            }
            if (citizenRows().isEmpty()) {
                text(g, citizensTab == 1 ? "Aucun citoyen sur cette page." : "Aucune invitation active.", top + 102, 0xFFA6C1CF);
            }
            text(g, message, top + h - 69, view.failed() ? 0xFFFFB384 : 0xFFA6C1CF);
            super.render(g, mouseX, mouseY, partialTick);
            return;
        }
        if (form) {
            g.drawString(font, "Nom", left + 12, top + 46, 0xFFD8E7EC, false);
            g.drawString(font, "Nom court unique", left + 24 + (w - 36) / 2, top + 46, 0xFFD8E7EC, false);
            g.drawString(font, "Couleur hexadécimale", left + 12, top + 92, 0xFFD8E7EC, false);
            g.drawString(font, "Description", left + 24 + (w - 36) / 2, top + 92, 0xFFD8E7EC, false);
            g.drawString(font, "Le devis ne débite rien.", left + 12, top + 135, 0xFFA6C1CF, false);
        } else if (view.offer() != null) {
            NationsNetwork.Offer o = view.offer(); int y = top + 51;
            g.drawString(font, font.plainSubstrByWidth(o.name() + " · " + o.slug(), w - 150), left + 12, y, 0xFFF0F5F7, false);
            text(g, o.location(), y + 20, 0xFFA6C1CF);
            text(g, "Frais de fondation : " + format(o.fee()) + " C$", y + 40, 0xFFF4CE73);
            text(g, "État : " + state(o.state()), y + 60, 0xFF7DE3D3);
            text(g, o.state().equals("DEVIS") ? "Ton équipe FTB actuelle conservera ses droits sur le terrain." : "La reprise utilise le reçu existant. Aucun second débit.", y + 80, 0xFFA6C1CF);
        } else {
            int y = top + 49;
            for (NationsNetwork.Row row : view.rows().stream().skip(scroll).toList()) {
                if (y + 25 > top + h - 83) break;
                // The alpha byte is forced to opaque, so a plain RGB colour from the server shows
                // as a solid 3-pixel bar.
                g.fill(left + 12, y, left + 15, y + 23, 0xFF000000 | row.color());
                g.drawString(font, font.plainSubstrByWidth(row.name(), w - 48), left + 22, y, 0xFFF0F5F7, false);
                g.drawString(font, font.plainSubstrByWidth(row.tier() + " · " + row.description(), w - 48), left + 22, y + 12, 0xFFA6C1CF, false);
                y += 31;
            }
            // Suppressed after a failed reply so a failure is not presented as an empty list.
            if (view.rows().isEmpty() && !view.failed()) text(g, "Aucune civilisation fondée pour le moment.", top + 54, 0xFFA6C1CF);
        }
        text(g, message, top + h - 73, view.failed() ? 0xFFFFB384 : 0xFFA6C1CF);
        super.render(g, mouseX, mouseY, partialTick);
    }

    // Unknown status names fall back to UNKNOWN instead of failing the render.
    private static TerritoryStatus decodeTerritoryStatus(String value) {
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // null; catching RuntimeException covers both.
        try {
            return TerritoryStatus.valueOf(value);
        } catch (RuntimeException ex) {
            return TerritoryStatus.UNKNOWN;
        }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Each mode scrolls only while the pointer is over its list area; a positive scrollY moves
        // one row back, otherwise one row on, clamped between 0 and the row count minus visible
        // rows.
        if (view.territories() != null && x >= left && x <= left + w && y >= top + 65 && y <= top + h - 94) {
            // With h = 300, visible is (300 - 164) / 36 = 3, so a page of 10 chunks scrolls to at
            // most 7.
            int visible = Math.max(1, (h - 60 - 34 - 70) / 36);
            scroll = Math.max(0, Math.min(Math.max(0, view.territories().chunks().size() - visible), scroll + (scrollY > 0 ? -1 : 1)));
            // Rebuild is needed because the Copier buttons depend on scroll.
            rebuild(); return true;
        }
        if (view.citizens() != null && x >= left && x <= left + w && y >= top + 95 && y <= top + h - 98) {
            // With h = 300, (300 - 200) / 24 gives 4 visible rows, matching the four row buttons
            // citizensWidgets fits.
            int visible = Math.max(1, (h - 200) / 24);
            scroll = Math.max(0, Math.min(Math.max(0, citizenRows().size() - visible), scroll + (scrollY > 0 ? -1 : 1)));
            rebuild(); return true;
        }
        if (!form && view.offer() == null && x >= left && x <= left + w && y >= top + 43 && y <= top + h - 83) {
            // With h = 300, (300 - 126) / 31 gives 5 rows; no rebuild is needed because render
            // draws the civilisation rows and they have no widgets.
            int visible = Math.max(1, (h - 126) / 31);
            scroll = Math.max(0, Math.min(Math.max(0, view.rows().size() - visible), scroll + (scrollY > 0 ? -1 : 1))); return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    /**
     * Wraps the value to the panel's inner width and draws at most two lines, 10 pixels apart;
     * null draws nothing.
     */
    private void text(GuiGraphics g, String value, int row, int color) {
        List<FormattedCharSequence> lines = font.split(Component.literal(value == null ? "" : value), w - 24);
        int drawn = 0;
        for (FormattedCharSequence line : lines) {
            if (drawn++ >= 2) break;
            g.drawString(font, line, left + 12, row, color, false); row += 10;
        }
    }

    /**
     * Groups digits the French way, so 1234567 becomes 1 234 567 with a space-like separator.
     */
    private static String format(long amount) {
        return NumberFormat.getIntegerInstance(Locale.FRANCE).format(amount);
    }

    /**
     * Maps server state codes to French labels; an unknown code is shown as it is.
     */
    private static String state(String code) {
        return switch (code) {
            case "DEVIS" -> "À confirmer";
            case "PREPARED" -> "Terrain réservé";
            case "PAYMENT_PENDING" -> "Paiement à vérifier";
            case "PAID" -> "Payé · territoire à confirmer";
            case "COMPENSATION_PENDING" -> "Remboursement en cours";
            case "REVIEW" -> "Gelé pour inspection du staff";
            default -> code;
        };
    }
}
