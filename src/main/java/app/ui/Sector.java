/*
 * Immutable value for an annular sector. It holds two radii, an overall start and end angle, and
 * separate start and end angles for the inner and outer edges. equals, hashCode and toString cover
 * all eight fields.
 */
package app.ui;

public final class Sector {
    public final float innerRadius;
    public final float outerRadius;
    public final float startAngle;
    public final float endAngle;
    public final float innerStartAngle;
    public final float innerEndAngle;
    public final float outerStartAngle;
    public final float outerEndAngle;

    /**
     * Stores the values as given; no order between radii or between angles is enforced.
     */
    public Sector(float innerRadius, float outerRadius, float startAngle, float endAngle, float innerStartAngle, float innerEndAngle, float outerStartAngle, float outerEndAngle) {
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.innerStartAngle = innerStartAngle;
        this.innerEndAngle = innerEndAngle;
        this.outerStartAngle = outerStartAngle;
        this.outerEndAngle = outerEndAngle;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Sector)) {
            return false;
        }
        Sector sector = (Sector) other;
        // Float.compare makes NaN equal to NaN and 0.0 differ from -0.0. This matches
        // Float.hashCode below, so sectors that are equal here hash alike.
        if (Float.compare(this.innerRadius, sector.innerRadius) != 0 || Float.compare(this.outerRadius, sector.outerRadius) != 0 || Float.compare(this.startAngle, sector.startAngle) != 0 || Float.compare(this.endAngle, sector.endAngle) != 0 || Float.compare(this.innerStartAngle, sector.innerStartAngle) != 0 || Float.compare(this.innerEndAngle, sector.innerEndAngle) != 0 || Float.compare(this.outerStartAngle, sector.outerStartAngle) != 0 || Float.compare(this.outerEndAngle, sector.outerEndAngle) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Chain with multiplier 31 over the eight fields, in declaration order.
        return (((((((((((((Float.hashCode(this.innerRadius) * 31) + Float.hashCode(this.outerRadius)) * 31) + Float.hashCode(this.startAngle)) * 31) + Float.hashCode(this.endAngle)) * 31) + Float.hashCode(this.innerStartAngle)) * 31) + Float.hashCode(this.innerEndAngle)) * 31) + Float.hashCode(this.outerStartAngle)) * 31) + Float.hashCode(this.outerEndAngle);
    }

    @Override
    public final String toString() {
        // Labels are short forms: rIn and rOut for the radii, a0 and a1 for the overall angles,
        // and In and Out suffixes for the edge angles.
        return "Sector(rIn=" + this.innerRadius + ", rOut=" + this.outerRadius + ", a0=" + this.startAngle + ", a1=" + this.endAngle + ", a0In=" + this.innerStartAngle + ", a1In=" + this.innerEndAngle + ", a0Out=" + this.outerStartAngle + ", a1Out=" + this.outerEndAngle + ')';
    }
};
