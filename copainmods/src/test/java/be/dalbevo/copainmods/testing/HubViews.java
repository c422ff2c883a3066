package be.dalbevo.copainmods.testing;

import be.dalbevo.copainmods.commerce.CommerceNetwork;
import be.dalbevo.copainmods.commerce.CommercePersistence;

import java.util.ArrayList;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

/** The hub views the local client receives, recorded as it handles them until closed, which gives the client its receiver back. */
public final class HubViews extends ArrayList<CommerceNetwork.View> implements AutoCloseable {
    /**
     * This is captured when the object is built, and close puts it back. If two recorders are
     * closed out of nesting order, an older receiver is restored.
     */
    private final Consumer<CommerceNetwork.Payload> client = CommerceNetwork.receiver;

    private HubViews(BiPredicate<CommerceNetwork.Payload, CommerceNetwork.View> kept) {
        // The client's own handling runs first, then the view is recorded. Every payload is parsed
        // as a View, kept or not.
        CommerceNetwork.receiver = client.andThen(p -> {
            CommerceNetwork.View view = CommercePersistence.JSON.fromJson(p.json(), CommerceNetwork.View.class);
            if (kept.test(p, view)) add(view);
        });
    }

    /** Every view, the passive HUD's included. */
    public static HubViews all() { return new HubViews((p, view) -> true); }
    /** The pages the client is shown, not the passive HUD. */
    public static HubViews pages() { return new HubViews((p, view) -> !view.page().equals("_hud")); }
    /** The views that open a screen. */
    public static HubViews opening() { return new HubViews((p, view) -> p.open()); }

    /**
     * Close this, as with try-with-resources, or the receiver keeps recording after the test.
     */
    @Override public void close() { CommerceNetwork.receiver = client; }
}
