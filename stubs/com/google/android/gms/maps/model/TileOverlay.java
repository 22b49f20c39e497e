// Stand-in for Google Play services' TileOverlay: a tile overlay kept by its GoogleMap. The stand-in map draws no
// tiles, so none are fetched from the provider or cached.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private boolean visible;

    public TileOverlay(TileOverlayOptions options) {
        visible = options.visible;
    }

    /**
     * No tiles are fetched, so there is no cache to drop.
     */
    public void clearTileCache() {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
