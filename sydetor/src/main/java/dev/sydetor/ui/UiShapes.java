/*
 * Draws anti-aliased rounded rectangles, borders, soft shadows, circles, rings and radial wheel
 * wedges by tinting small white alpha-mask textures. Each public call converts its GUI-unit bounds
 * to whole physical pixels with pixelScale, wraps its drawing in begin/end so integer coordinates
 * land on real pixels, and splits the shape into mask-textured corners or wedges plus plain fills
 * or stretched bands. mask() rasterises each distinct mask on first request, registers it with the
 * texture manager and keeps it in a shared static map. Drawing code reads the mask's size to set
 * texture coordinates, so every blit depends on the size stored in the cached record.
 */
package dev.sydetor.ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;

/**
 * Anti-aliased shape primitives drawn from small cached mask textures.
 *
 * <p>Each shape rasterises a gradient mask once per (shape, radius, size) and blits it, so rounded corners,
 * shadows and wheel sectors get soft edges. Masks are created lazily and cached for the session.
 *
 * <p>All public shapes take GUI units. They undo the pose scale and draw in physical pixels, using
 * {@link #pixelScale} as the ratio between the two.
 */
public final class UiShapes {
    /**
     * Picks the rasteriser in mask() and forms part of the cache key: FILL, RING and SHADOW use
     * roundMask, while SECTOR and ARC use sectorMask.
     */
    private enum Kind { FILL, RING, SHADOW, SECTOR, ARC }
    /**
     * size is the full square edge of the texture in pixels, passed as the texture width and
     * height in every blit.
     */
    private record Mask(Identifier id, int size) { }

    /**
     * Keyed by "KIND:a:b:c" as built in mask(). Nothing in this class removes entries, and it is
     * not synchronised, so it assumes use from the render thread only.
     */
    private static final Map<String, Mask> MASKS = new HashMap<>();
    /**
     * Incremented once per rasterised mask so each registered texture gets its own path.
     */
    private static int serial;

    private UiShapes() { }

    /** Physical pixels per logical unit: the pose scale times the window's GUI scale. */
    public static float pixelScale(GuiGraphicsExtractor g) {
        Matrix3x2f pose = g.pose();
        // Length of the pose's first column, which is its horizontal scale whatever the rotation.
        // For example, with a pose scale of 1 and a GUI scale of 3 the result is 3.
        float poseScale = (float) Math.sqrt(pose.m00() * pose.m00() + pose.m01() * pose.m01());
        // The 0.25 floor keeps the later divisions by k and 1/k finite when the pose is scaled to
        // nearly zero.
        return Math.max(0.25f, poseScale * Minecraft.getInstance().getWindow().getGuiScale());
    }

    // ========================================================================================================
    // Filled rounded rect
    // ========================================================================================================

    /** Anti-aliased filled rounded rect at logical bounds with logical corner radius. */
    public static void rect(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, int color) {
        // Returns before any pose push for empty bounds or a colour whose alpha byte is 0.
        if (w <= 0 || h <= 0 || (color >>> 24) == 0) {
            return;
        }
        float k = pixelScale(g);
        int X = Math.round(x * k);
        int Y = Math.round(y * k);
        // Width is the rounded right edge minus the rounded left edge, so shapes that share a
        // logical edge meet without gaps. For example, x=10.3, w=5, k=2 gives X=21,
        // right=round(30.6)=31, W=10.
        int W = Math.round((x + w) * k) - X;
        int H = Math.round((y + h) * k) - Y;
        // Radius is capped at half the shorter side, so circle() with w=h=2r gets a full disc from
        // four quadrants.
        int R = Math.min(Math.round(radius * k), Math.min(W, H) / 2);
        begin(g, k);
        if (R <= 0) {
            g.fill(X, Y, X + W, Y + H, color);
        } else {
            // A FILL mask with f=0 is 2R wide, so corners() copies each R×R quadrant one-to-one.
            Mask mask = mask(Kind.FILL, R, 0, 0);
            corners(g, mask, X, Y, W, H, R, 0, color);
            // Centre column and the side bands between the corners.
            g.fill(X + R, Y, X + W - R, Y + H, color);
            g.fill(X, Y + R, X + R, Y + H - R, color);
            g.fill(X + W - R, Y + R, X + W, Y + H - R, color);
        }
        end(g);
    }

    /** Same as {@link #rect} but rounds only the top or only the bottom corners — for tabs joined to a panel. */
    public static void rect(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, int color,
                            boolean roundTop, boolean roundBottom) {
        if (roundTop && roundBottom) {
            rect(g, x, y, w, h, radius, color);
            return;
        }
        if (w <= 0 || h <= 0 || (color >>> 24) == 0) {
            return;
        }
        float k = pixelScale(g);
        int X = Math.round(x * k);
        int Y = Math.round(y * k);
        int W = Math.round((x + w) * k) - X;
        int H = Math.round((y + h) * k) - Y;
        // With only one pair of corners rounded, the radius may reach the full height but only
        // half the width.
        int R = Math.min(Math.round(radius * k), Math.min(W / 2, H));
        begin(g, k);
        // Treats both flags false as a square rectangle.
        if (R <= 0 || (!roundTop && !roundBottom)) {
            g.fill(X, Y, X + W, Y + H, color);
        } else {
            Mask mask = mask(Kind.FILL, R, 0, 0);
            // s equals R, the quadrant edge inside the 2R mask.
            int s = mask.size() / 2;
            if (roundTop) {
                // Rounded top corners, everything below them filled square.
                blit(g, mask, X, Y, R, R, 0, 0, s, s, color);
                blit(g, mask, X + W - R, Y, R, R, s, 0, s, s, color);
                g.fill(X + R, Y, X + W - R, Y + R, color);
                g.fill(X, Y + R, X + W, Y + H, color);
            } else {
                g.fill(X, Y, X + W, Y + H - R, color);
                blit(g, mask, X, Y + H - R, R, R, 0, s, s, s, color);
                blit(g, mask, X + W - R, Y + H - R, R, R, s, s, s, s, color);
                g.fill(X + R, Y + H - R, X + W - R, Y + H, color);
            }
        }
        end(g);
    }

    /** At least one physical pixel, hairline-safe at small GUI scales. */
    public static int hairline(float k) {
        // One physical pixel per 2.5 of scale, never less than one. k=3 gives round(1.2)=1; k=6
        // gives round(2.4)=2.
        return Math.max(1, Math.round(k / 2.5f));
    }

    /** Outlines a rounded rect: the ring band lives INSIDE the bounds at rounded corners, flat bands elsewhere. */
    public static void border(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, int color) {
        border(g, x, y, w, h, radius, color, 0);
    }

    /**
     * Outlines a rounded rect with an explicit stroke thickness in physical pixels (0 = hairline). The band always
     * lives inside the bounds; bounds too small for the stroke are filled instead.
     */
    public static void border(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, int color,
                              int thickness) {
        if (w <= 0 || h <= 0 || (color >>> 24) == 0) {
            return;
        }
        float k = pixelScale(g);
        // T is in physical pixels, so an explicit thickness ignores pixelScale.
        int T = thickness > 0 ? thickness : hairline(k);
        int X = Math.round(x * k);
        int Y = Math.round(y * k);
        int W = Math.round((x + w) * k) - X;
        int H = Math.round((y + h) * k) - Y;
        int R = Math.min(Math.round(radius * k), Math.min(W, H) / 2);
        // When the stroke bands would meet or overlap, falls back to a filled rect using the
        // original logical arguments.
        if (W <= T * 2 || H <= T * 2) {
            rect(g, x, y, w, h, radius, color);
            return;
        }
        begin(g, k);
        if (R <= T) {
            // Radius within the stroke: four straight bands.
            g.fill(X, Y, X + W, Y + T, color);
            g.fill(X, Y + H - T, X + W, Y + H, color);
            g.fill(X, Y + T, X + T, Y + H - T, color);
            g.fill(X + W - T, Y + T, X + W, Y + H - T, color);
        } else {
            // RING corners carry the curved band. The four fills then run the straight T-wide
            // bands between the corners.
            corners(g, mask(Kind.RING, R, 0, T), X, Y, W, H, R, 0, color);
            g.fill(X + R, Y, X + W - R, Y + T, color);
            g.fill(X + R, Y + H - T, X + W - R, Y + H, color);
            g.fill(X, Y + R, X + T, Y + H - R, color);
            g.fill(X + W - T, Y + R, X + W, Y + H - R, color);
        }
        end(g);
    }

    // ========================================================================================================
    // Shadow
    // ========================================================================================================

    /** Soft shadow under a rounded rect: cached corner quadrants plus stretched edge bands, no per-frame pixel work. */
    public static void shadow(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, float blur, int color) {
        if (w <= 0 || h <= 0 || (color >>> 24) == 0) {
            return;
        }
        float k = pixelScale(g);
        int X = Math.round(x * k);
        int Y = Math.round(y * k);
        int W = Math.round((x + w) * k) - X;
        int H = Math.round((y + h) * k) - Y;
        // Radius and blur are at least 1 so the SHADOW mask always has a curved part and a fade.
        int R = Math.max(1, Math.min(Math.round(radius * k), Math.min(W, H) / 2));
        int F = Math.max(1, Math.round(blur * k));
        Mask mask = mask(Kind.SHADOW, R, F, 0);
        // c is the quadrant edge of the 2(R+F) mask. corners() places each quadrant F pixels
        // outside the bounds.
        int c = R + F;
        begin(g, k);
        corners(g, mask, X, Y, W, H, R, F, color);
        if (W > 2 * R) {
            // srcW is 0, so u and u+srcW both sit on the mask's centre column. Every pixel across
            // the band then samples the same vertical fade profile, so one cached mask covers any
            // width. The vertical bands below do the same with rows.
            blitStretch(g, mask, X + R, Y - F, W - 2 * R, c, c, 0, true, color);
            blitStretch(g, mask, X + R, Y + H - R, W - 2 * R, c, c, c, true, color);
        }
        if (H > 2 * R) {
            blitStretch(g, mask, X - F, Y + R, c, H - 2 * R, 0, c, false, color);
            blitStretch(g, mask, X + W - R, Y + R, c, H - 2 * R, c, c, false, color);
        }
        end(g);
    }

    // ========================================================================================================
    // Circle / ring
    // ========================================================================================================

    /** Anti-aliased filled circle centred at logical coordinates with logical radius. */
    public static void circle(GuiGraphicsExtractor g, float cx, float cy, float radius, int color) {
        // A rect whose radius is half its side. rect's radius cap turns it into a disc.
        rect(g, cx - radius, cy - radius, radius * 2f, radius * 2f, radius, color);
    }

    /** Anti-aliased ring of logical radius; thickness is in physical pixels (0 = hairline). */
    public static void ring(GuiGraphicsExtractor g, float cx, float cy, float radius, int color, int thickness) {
        // Delegates to border, whose radius cap turns it into a full ring.
        border(g, cx - radius, cy - radius, radius * 2f, radius * 2f, radius, color, thickness);
    }

    // ========================================================================================================
    // Wheel wedges (angle 0 = up)
    // ========================================================================================================

    /** Wedge from {@code inner} to {@code outer} radius, one of {@code segments}, with a gap on both sides. */
    public static void sector(GuiGraphicsExtractor g, float cx, float cy, float inner, float outer, int segments,
                              float gap, double angle, float scale, int color) {
        drawSector(g, Kind.SECTOR, cx, cy, inner, outer, segments, gap, angle, scale, color);
    }

    /** Thin wedge of width {@code rim} just inside {@code outer}; same geometry as sector(). */
    public static void arc(GuiGraphicsExtractor g, float cx, float cy, float rim, float outer, int segments,
                           float gap, double angle, float scale, int color) {
        drawSector(g, Kind.ARC, cx, cy, outer - rim, outer, segments, gap, angle, scale, color);
    }

    private static void drawSector(GuiGraphicsExtractor g, Kind kind, float cx, float cy, float inner, float outer,
                                   int segments, float gap, double angle, float scale, int color) {
        if (outer <= 0 || scale <= 0 || (color >>> 24) == 0) {
            return;
        }
        float k = pixelScale(g);
        // Only the outer radius in pixels sets the mask size. scale is applied afterwards by the
        // pose, so it does not create new masks.
        int R = Math.round(outer * k);
        // Quantise the geometry parameters into the mask key so the cache can reuse masks.
        Mask mask = mask(kind, segments, R, Math.round(inner * k) * 1000 + Math.round(gap * k * 2f));
        int size = mask.size();
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        // JOML rotates in radians. The mask wedge points up, so angle 0 leaves it upward.
        g.pose().rotate((float) angle);
        // Dividing by k makes one mask texel one physical pixel at scale 1. Other scale values
        // enlarge or shrink the wedge around its centre.
        g.pose().scale(scale / k, scale / k);
        // The mask is drawn centred on the translated origin, so the wedge tip sits on (cx, cy).
        g.blit(RenderPipelines.GUI_TEXTURED, mask.id(), -size / 2, -size / 2, 0f, 0f, size, size, size, size, size, size, color);
        g.pose().popMatrix();
    }

    // ========================================================================================================
    // Blit helpers
    // ========================================================================================================

    private static void begin(GuiGraphicsExtractor g, float k) {
        g.pose().pushMatrix();
        // After this, integer coordinates passed to fill and blit are physical pixels. Each begin
        // must be matched by end to restore the pose.
        g.pose().scale(1f / k, 1f / k);
    }

    private static void end(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }

    private static void corners(GuiGraphicsExtractor g, Mask mask, int X, int Y, int W, int H, int R, int F, int color) {
        // Each quadrant is c=R+F pixels square, extending F outside the bounds and R inside. For
        // FILL and RING, F is 0.
        int c = R + F;
        blit(g, mask, X - F, Y - F, c, c, 0, 0, c, c, color);
        blit(g, mask, X + W - R, Y - F, c, c, c, 0, c, c, color);
        blit(g, mask, X - F, Y + H - R, c, c, 0, c, c, c, color);
        blit(g, mask, X + W - R, Y + H - R, c, c, c, c, c, c, color);
    }

    private static void blit(GuiGraphicsExtractor g, Mask mask, int x, int y, int w, int h,
                             int u, int v, int srcW, int srcH, int color) {
        // Skips zero-sized pieces, which occur when a straight run between corners is empty.
        if (w <= 0 || h <= 0) {
            return;
        }
        g.blit(RenderPipelines.GUI_TEXTURED, mask.id(),
            x, y, u, v, w, h, srcW, srcH, mask.size(), mask.size(), color);
    }

    /** Draws a mask stretched to w x h. {@code horizontal} stretches only X (top/bottom bands), else only Y. */
    private static void blitStretch(GuiGraphicsExtractor g, Mask mask, int x, int y, int w, int h,
                                    int u, int v, boolean horizontal, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // c is the centre line of the mask, the point where the stretched band samples the
        // profile.
        int c = mask.size() / 2;
        if (horizontal) {
            g.blit(RenderPipelines.GUI_TEXTURED, mask.id(), x, y, c, v, w, h, 0, h, mask.size(), mask.size(), color);
        } else {
            g.blit(RenderPipelines.GUI_TEXTURED, mask.id(), x, y, u, c, w, h, w, 0, mask.size(), mask.size(), color);
        }
    }

    // ========================================================================================================
    // Lazily rasterised, cached masks
    // ========================================================================================================

    /** Returns the cached mask for the key, rasterising and registering its texture on first use. */
    private static Mask mask(Kind kind, int a, int b, int c) {
        // Integer parameters are appended to the key as-is. Different kinds give them different
        // meanings, so the kind prefix keeps the key spaces apart.
        String key = kind + ":" + a + ":" + b + ":" + c;
        Mask cached = MASKS.get(key);
        if (cached != null) {
            return cached;
        }
        NativeImage image = switch (kind) {
            case FILL, RING, SHADOW -> roundMask(kind, a, b, c);
            // Unpacks drawSector's packed third parameter. With inner 40 px and a 3 px gap, c =
            // 40*1000 + 6 = 40006, giving inner 40 and gap 6/2 = 3.0.
            case SECTOR, ARC -> sectorMask(a, b, c / 1000, (c % 1000) / 2f);
        };
        Identifier id = Identifier.fromNamespaceAndPath("sydetor", "ui/mask_" + (serial++));
        // Once registered, the texture is owned by the texture manager. The map keeps only its
        // identifier and size.
        Minecraft.getInstance().getTextureManager().register(id, new MaskTexture("mixel-ui-" + key, image));
        // The size is taken from the image, so callers need not know each rasteriser's margins.
        Mask mask = new Mask(id, image.getWidth());
        MASKS.put(key, mask);
        return mask;
    }

    /** Mask texture sampled with linear filtering, clamped to the edge. */
    private static final class MaskTexture extends DynamicTexture {
        MaskTexture(String label, NativeImage image) {
            super(() -> label, image);
            // Linear filtering blends stretched or scaled mask texels. Clamp-to-edge stops samples
            // at the border from wrapping to the opposite side.
            this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }
    }

    /**
     * Round mask of size 2(r+f): FILL is a disc of radius r, RING a band of the given thickness inside r,
     * SHADOW a disc that fades out over f pixels beyond r.
     */
    private static NativeImage roundMask(Kind kind, int r, int f, int thickness) {
        // The image spans r+f on each side of the centre, so the centre falls between pixels and
        // the four quadrants are equal.
        int c = r + f;
        int size = c * 2;
        NativeImage image = new NativeImage(size, size, true);
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                // Signed distance from the circle of radius r, measured at each pixel's centre:
                // negative inside, positive outside.
                double d = Math.hypot(px + 0.5 - c, py + 0.5 - c) - r;
                double alpha = switch (kind) {
                    case FILL -> coverage(d);
                    // The second factor fades out pixels deeper than thickness inside the edge,
                    // leaving a band thickness wide.
                    case RING -> coverage(d) * Math.clamp(d + thickness + 0.5, 0.0, 1.0);
                    // Full alpha inside r, then fading to zero at r+f. Halfway out (d = f/2),
                    // falloff(0.5) gives 0.25.
                    default -> d <= 0 ? 1 : falloff(1 - d / f);
                };
                // The image is white with coverage in alpha, so the blit colour alone sets the
                // hue.
                image.setPixel(px, py, (int) Math.round(alpha * 255) << 24 | 0xFFFFFF);
            }
        }
        return image;
    }

    private static double coverage(double distance) {
        // Linear one-pixel edge: a pixel centred on the boundary gets 0.5, and one half a pixel
        // inside gets 1.
        return Math.clamp(0.5 - distance, 0.0, 1.0);
    }

    private static double falloff(double t) {
        t = Math.clamp(t, 0.0, 1.0);
        // Smoothstep, then squared so the shadow thins out faster toward its outer edge.
        t = t * t * (3 - 2 * t);
        return t * t;
    }

    /**
     * SECTOR/ARC tile: the band between {@code inner} and {@code outer}, cut to one of {@code segments} equal wedges
     * pointing up, with each side pulled in by half of {@code gap} physical pixels.
     */
    private static NativeImage sectorMask(int segments, int outer, int inner, float gap) {
        // Two extra pixels on each side leave room for the anti-aliased outer edge.
        int c = outer + 2;
        int size = c * 2;
        // Half of one wedge's angle. With 8 segments this is π/8, or 22.5°.
        double half = Math.PI / Math.max(1, segments);
        NativeImage image = new NativeImage(size, size, true);
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                double dx = px + 0.5 - c;
                double dy = py + 0.5 - c;
                double dist = Math.hypot(dx, dy);
                double alpha = coverage(dist - outer) * Math.clamp(dist - inner + 0.5, 0.0, 1.0);
                if (alpha > 0 && segments > 1) {
                    // Angle from straight up; -dy makes screen-up positive. The absolute value
                    // folds both sides onto one edge.
                    double off = Math.abs(Math.atan2(dx, -dy));
                    // Perpendicular distance to the nearest wedge edge: positive inside the wedge,
                    // negative outside. Limiting the outside angle to π/2 keeps the sine rising
                    // with distance.
                    double side = off <= half ? dist * Math.sin(half - off) : -dist * Math.sin(Math.min(off - half, Math.PI / 2));
                    double halfGap = gap / 2;
                    // Moves the soft edge inward by half the gap, leaving half the gap on each side
                    // of every wedge.
                    alpha *= Math.clamp(side - halfGap + 0.5, 0.0, 1.0);
                }
                image.setPixel(px, py, (int) Math.round(alpha * 255) << 24 | 0xFFFFFF);
            }
        }
        return image;
    }
}
