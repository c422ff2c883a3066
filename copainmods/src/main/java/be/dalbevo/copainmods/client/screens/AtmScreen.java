/*
 * Client-side ATM screen that shows a bank view from the server and turns button presses into
 * "hub.action" requests. Each send marks the screen pending and rebuilds it with inactive buttons,
 * until receive installs the next view, clears the selection and rebuilds again. New card,
 * withdrawal and deposit only choose an action and show a prompt; the "Confirmer" button sends the
 * chosen action. init computes the panel bounds that rebuild and render reuse.
 */
package be.dalbevo.copainmods.client.screens;

import be.dalbevo.copainmods.client.ui.IndustrialButton;
import be.dalbevo.copainmods.client.ui.IndustrialPanel;
import be.dalbevo.copainmods.commerce.CommerceNetwork;
import be.dalbevo.copainmods.network.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AtmScreen extends Screen {
  private CommerceNetwork.View view;
  private int x;
  private int y;
  private int w;
  private int h;
  /**
   * True from a send until receive runs; while set, every button made by button() is inactive.
   */
  private boolean pending;
  private long sent;
  private EditBox amount;
  private String pinValue = "";
  /**
   * Action chosen by a first click and sent only by "Confirmer"; blank means nothing to confirm.
   */
  private String selected = "";
  private String status = "";
  /**
   * Amount captured when the withdrawal is chosen, so editing the field afterwards does not change
   * what is confirmed.
   */
  private String withdrawAmount = "";
  private Messages.Request last;

  public AtmScreen(CommerceNetwork.View view) {
    super(Component.literal("CopainsBank · Distributeur"));
    this.view = view;
  }

  /**
   * Clears pending and the selection and shows the server message, then rebuilds so the buttons
   * become active again.
   */
  public void receive(CommerceNetwork.View next) {
    view = next;
    pending = false;
    selected = "";
    status = next.message();
    rebuild();
  }

  @Override
  protected void init() {
    // The panel is capped at 420x290 and keeps an 8 px margin on small windows, e.g. width 300
    // gives w=284 and x=8.
    w = Math.min(420, width - 16);
    h = Math.min(290, height - 16);
    x = (width - w) / 2;
    y = (height - h) / 2;
    rebuild();
  }

  private void button(
      final String label, final int left, final int top, final int width, final Runnable run) {
    final var button =
        new IndustrialButton(
            left,
            top,
            width,
            20,
            Component.literal(label),
            b -> run.run(),
            -1656219);
    button.active = !pending;
    addRenderableWidget(button);
  }

  private void rebuild() {
    clearWidgets();
    // Two columns with a 12 px margin on each side and a 12 px gap, e.g. w=420 gives 192.
    final var column = (w - 36) / 2;
    // A card counts as inserted when the server's entries offer a "card.eject" action.
    final var connected = view.entries().stream().anyMatch(e -> e.action().equals("card.eject"));
    button(
        connected ? "Éjecter ma carte" : "Insérer ma carte",
        x + 12,
        y + 58,
        column,
        () -> send(connected ? "card.eject" : "card.insert", List.of()));
    button(
        "Nouvelle carte",
        x + 24 + column,
        y + 58,
        column,
        () -> {
          selected = "card.issue";
          status = "Remplacer la carte révoque tes anciennes cartes. Confirme ci-dessous.";
        });
    final var pin =
        new EditBox(font, x + 12, y + 84, column, 20, Component.literal("PIN 4 à 6 chiffres"));
    pin.setHint(Component.literal("PIN · 4 à 6 chiffres"));
    pin.setMaxLength(6);
    pin.setFilter(s -> s.matches("[0-9]*"));
    // rebuild recreates every widget, so the typed PIN is restored from pinValue, which the
    // responder keeps current.
    pin.setValue(pinValue);
    // Mask the typed digits with bullets
    pin.setFormatter((value, cursor) -> Component.literal("•".repeat(value.length())).getVisualOrderText());
    pin.setResponder(value -> pinValue = value);
    addRenderableWidget(pin);
    button(
        "Valider le PIN",
        x + 24 + column,
        y + 84,
        column,
        () -> {
          // The PIN is cleared before sending so the rebuild inside send shows an empty field.
          final var secret = pinValue;
          pinValue = "";
          send("card.pin", List.of(secret));
        });
    amount = new EditBox(font, x + 12, y + 120, w - 24, 18, Component.literal("Coupure à retirer"));
    amount.setMaxLength(7);
    amount.setFilter(s -> s.matches("[0-9]*"));
    // Reset to 100 on every rebuild, including after each send.
    amount.setValue("100");
    addRenderableWidget(amount);
    button(
        "Retirer un billet",
        x + 12,
        y + 142,
        column,
        () -> {
          selected = "note.withdraw";
          withdrawAmount = amount.getValue();
          status = "Confirme le retrait de " + withdrawAmount + " C$. Une place libre est requise.";
        });
    button(
        "Déposer le billet",
        x + 24 + column,
        y + 142,
        column,
        () -> {
          selected = "note.deposit";
          status = "Confirme le dépôt du billet tenu dans ta main principale.";
        });
    button(
        "Confirmer",
        x + 12,
        y + h - 30,
        column,
        () -> {
          if (selected.isBlank()) {
            return;
          }
          // Withdrawal passes the captured amount, deposit passes "held", and a new card passes no
          // values.
          send(
              selected,
              selected.equals("note.withdraw")
                  ? List.of(withdrawAmount)
                  : selected.equals("note.deposit") ? List.of("held") : List.of());
        });
    button("Terminer", x + 24 + column, y + h - 30, column, this::onClose);
  }

  private void send(final String action, final List<String> values) {
    // Arguments are "bank", the action, then its values, e.g. [bank, note.withdraw, 100].
    final ArrayList<String> args = new ArrayList<>();
    args.add("bank");
    args.add(action);
    args.addAll(values);
    last =
        new Messages.Request(UUID.fromString(view.operation()), "hub.action", args);
    pending = true;
    sent = System.currentTimeMillis();
    PacketDistributor.sendToServer(last);
    last = null;
    // Rebuilds so the buttons are shown inactive while the reply is awaited.
    rebuild();
  }

  @Override
  public void tick() {
    // After 10 seconds without a reply only the status text changes; pending stays set, so the
    // buttons stay inactive.
    if (pending && System.currentTimeMillis() - sent > 10_000) {
      status =
          "Réponse en attente. Ferme puis rouvre l'ATM pour consulter ton solde. Ne répète pas le retrait.";
    }
  }

  /**
   * Left empty so no default background is drawn behind the panel.
   */
  @Override
  public void renderBackground(final GuiGraphics g, final int mouseX, final int mouseY, final float partial) {}

  @Override
  public void render(
      final GuiGraphics g, final int mouseX, final int mouseY, final float partial) {
    IndustrialPanel.draw(g, x, y, w, h, -1656219, -15656154);
    g.fill(x, y, x + w, y + 3, -3890334);
    g.drawString(font, "COPAINSBANK", x + 12, y + 14, -2574223, false);
    g.drawString(
        font,
        font.plainSubstrByWidth("Distributeur · compte personnel EvoEconomy", w - 24),
        x + 12,
        y + 30,
        -5979436,
        false);
    g.drawString(
        font,
        "Disponible : " + (view.available() ? view.balance() + " C$" : "indisponible"),
        x + 12,
        y + 44,
        -10100267,
        false);
    g.drawString(font, "Coupure (un billet par retrait)", x + 12, y + 110, -3614491, false);
    // A placeholder appears only while pending with no status text.
    final var message = pending && status.isBlank() ? "Vérification serveur…" : status;
    var lineY = y + 169;
    for (final var line : font.split(Component.literal(message), w - 24)) {
      // Lines are 10 px apart and stop before the area kept for the bottom buttons, starting 36 px
      // above the panel's lower edge.
      if (lineY + 9 > y + h - 36) {
        break;
      }
      g.drawString(font, line, x + 12, lineY, -1780052, false);
      lineY += 10;
    }
    // The footer is drawn only when the panel is at least 270 px tall.
    if (h >= 270) {
      g.drawString(
          font, "Carte conservée · session 5 minutes", x + 12, y + h - 47, -7295553, false);
    }
    // Draws the widgets on top of the panel.
    super.render(g, mouseX, mouseY, partial);
  }

  @Override
  public boolean isPauseScreen() {
    // The game keeps running while the ATM is open.
    return false;
  }
}
