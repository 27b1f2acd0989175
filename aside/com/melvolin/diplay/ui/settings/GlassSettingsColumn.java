/*
 * Builds bordered HUD cards from content callbacks and arranges them for the settings screen. Each
 * callback receives an empty vertical LinearLayout to fill, and the class wraps it in a
 * HudPanelDrawable panel with a ScrollView. columnCard makes an untitled scrolling card, and
 * titledColumn makes a card with a fixed title over a scrolling body. columns and stage place
 * several titled cards side by side or stacked, depending on LayoutMetrics.isWide and isCockpit.
 * Padding and gap sizes are read from LayoutMetrics on every call, so nothing is cached between
 * calls.
 */
package com.melvolin.diplay.ui.settings;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;

import com.melvolin.diplay.ui.HudPanelDrawable;
import com.melvolin.diplay.ui.LayoutMetrics;
import com.melvolin.diplay.ui.SpindleDivider;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Builds bordered, scrollable HUD cards and arranges them into columns. */
public final class GlassSettingsColumn {
    /**
     * Shared instance; the class has no other fields, so one instance serves all callers.
     */
    public static final GlassSettingsColumn INSTANCE = new GlassSettingsColumn();

    private GlassSettingsColumn() {
    }

    /**
     * The content callback runs before the spacer is appended, so the spacer always ends up last,
     * after whatever views the callback added.
     */
    public final ScrollView columnCard(Context ctx, Function1<? super LinearLayout, Unit> content) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        content.invoke(col);
        View bottomPad = new View(ctx);
        // The 1px-wide spacer is as tall as the vertical card padding and gives the scrolled
        // content one padding's worth of extra room at the end.
        bottomPad.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutMetrics.INSTANCE.cardPadV(ctx)));
        col.addView(bottomPad);
        ScrollView sv = new ScrollView(ctx);
        sv.setBackground(new HudPanelDrawable(ctx));
        int ph = LayoutMetrics.INSTANCE.cardPadH(ctx), pv = LayoutMetrics.INSTANCE.cardPadV(ctx);
        sv.setPadding(ph, pv, ph, pv);
        // Lets children draw into the padding area while scrolling instead of being clipped at the
        // padding edge.
        sv.setClipToPadding(false);
        sv.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // Stretches col to at least the viewport height when its content is shorter.
        sv.setFillViewport(true);
        sv.addView(col);
        return sv;
    }

    /**
     * main and each stackCols entry is a (title, builder) pair. On a wide, non-cockpit screen the
     * result is a row in which main has weight 1.2 and the stack has weight 1. That gives main
     * 1.2/2.2, about 55%, of the width left after the gap. The stack splits its own height among
     * stackCols by stackWeights.
     */
    public final LinearLayout stage(Context ctx,
                                    kotlin.Pair<String, Function1<? super LinearLayout, Unit>> main,
                                    List<kotlin.Pair<String, Function1<? super LinearLayout, Unit>>> stackCols,
                                    List<Float> stackWeights) {
        if (LayoutMetrics.INSTANCE.isWide(ctx) && !LayoutMetrics.INSTANCE.isCockpit(ctx)) {
            int cg = LayoutMetrics.INSTANCE.colGap(ctx);
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams mainLp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.2f);
            row.addView(titledColumn(ctx, main.getFirst(), main.getSecond()), mainLp);

            LinearLayout stack = new LinearLayout(ctx);
            stack.setOrientation(LinearLayout.VERTICAL);
            // i counts cards so that a divider goes only between cards and never before the first
            // one.
            int i = 0;
            for (kotlin.Pair<String, Function1<? super LinearLayout, Unit>> col : stackCols) {
                if (i > 0) {
                    View gap = new SpindleDivider(ctx);
                    stack.addView(gap, new LayoutParams(LayoutParams.MATCH_PARENT, cg));
                }
                String title = col.getFirst();
                Function1<? super LinearLayout, Unit> build = col.getSecond();
                View colView = titledColumn(ctx, title, build);
                // A missing weight defaults to 1, so three stack columns with stackWeights [2] get
                // heights in the ratio 2:1:1; surplus weights are ignored.
                float w = (i < stackWeights.size()) ? stackWeights.get(i) : 1f;
                // A height of 0 with a weight makes the stack share its height purely by weight.
                stack.addView(colView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, w));
                i++;
            }

            // The vertical divider sits between main and the stack in a fixed cg-wide slot,
            // outside both weights.
            SpindleDivider vGap = new SpindleDivider(ctx);
            vGap.setVertical(true);
            row.addView(vGap, new LayoutParams(cg, LayoutParams.MATCH_PARENT));
            row.addView(stack, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            return row;
        }
        // Narrow or cockpit layouts fall back to equal-weight columns. columns still goes
        // horizontal when isWide is true, so a wide cockpit screen gets equal side-by-side cards.
        ArrayList<kotlin.Pair<String, Function1<? super LinearLayout, Unit>>> all = new ArrayList<>();
        all.add(main);
        all.addAll(stackCols);
        return columns(ctx, all);
    }

    /**
     * Every card gets weight 1, so n cards share the space evenly after n-1 dividers of colGap
     * each; an empty list yields an empty layout.
     */
    public final LinearLayout columns(Context ctx,
                                      List<kotlin.Pair<String, Function1<? super LinearLayout, Unit>>> cols) {
        boolean horizontal = LayoutMetrics.INSTANCE.isWide(ctx);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        int cg = LayoutMetrics.INSTANCE.colGap(ctx);
        int i = 0;
        for (kotlin.Pair<String, Function1<? super LinearLayout, Unit>> col : cols) {
            if (i > 0) {
                SpindleDivider gap = new SpindleDivider(ctx);
                // The divider follows the layout: a vertical line between side-by-side cards and a
                // horizontal one between stacked cards.
                gap.setVertical(horizontal);
                LayoutParams gl = horizontal ? new LayoutParams(cg, LayoutParams.MATCH_PARENT) : new LayoutParams(LayoutParams.MATCH_PARENT, cg);
                row.addView(gap, gl);
            }
            String title = col.getFirst();
            Function1<? super LinearLayout, Unit> build = col.getSecond();
            View colView = titledColumn(ctx, title, build);
            LayoutParams lp = horizontal
                    ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
            row.addView(colView, lp);
            i++;
        }
        return row;
    }

    /**
     * Unlike columnCard, the padded panel is the outer LinearLayout, so the title stays put and
     * only inner scrolls.
     */
    public final LinearLayout titledColumn(Context ctx, String title,
                                           Function1<? super LinearLayout, Unit> build) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(new HudPanelDrawable(ctx));
        int ph = LayoutMetrics.INSTANCE.cardPadH(ctx), pv = LayoutMetrics.INSTANCE.cardPadV(ctx);
        // Bottom padding is zero because the spacer appended inside the scroll body supplies that
        // space, letting the scroll area reach the card's bottom edge.
        card.setPadding(ph, pv, ph, 0);
        LinearLayout transparentBar = new LinearLayout(ctx);
        transparentBar.setOrientation(LinearLayout.VERTICAL);
        // The title is placed into its own container ahead of the ScrollView, so it sits above the
        // body and does not scroll.
        GlassSettingsRows.INSTANCE.cardTitle(transparentBar, title);
        card.addView(transparentBar);
        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(LinearLayout.VERTICAL);
        build.invoke(inner);
        View bottomPad = new View(ctx);
        bottomPad.setLayoutParams(new LayoutParams(1, LayoutMetrics.INSTANCE.cardPadV(ctx)));
        inner.addView(bottomPad);
        ScrollView sv = new ScrollView(ctx);
        sv.setClipToPadding(false);
        sv.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        sv.setFillViewport(true);
        sv.addView(inner);
        // A height of 0 with weight 1 makes the scroll area take whatever height remains below the
        // title.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
        card.addView(sv, lp);
        return card;
    }
}
