// Stand-in for squaremap's MarkerOptions (hover tooltip only).
package xyz.jpenilla.squaremap.api.marker;

public final class MarkerOptions {
    private final String hoverTooltip;

    private MarkerOptions(String hoverTooltip) { this.hoverTooltip = hoverTooltip; }
    public static Builder builder() { return new Builder(); }
    public String hoverTooltip() { return hoverTooltip; }

    public static final class Builder {
        private String hoverTooltip;

        private Builder() { }
        public Builder hoverTooltip(String tooltip) { hoverTooltip = tooltip; return this; }
        public MarkerOptions build() { return new MarkerOptions(hoverTooltip); }
    }
}
