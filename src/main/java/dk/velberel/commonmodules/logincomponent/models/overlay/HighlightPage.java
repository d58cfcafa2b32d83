package dk.velberel.commonmodules.logincomponent.models.overlay;

import android.view.View;

import java.util.List;

/**
 * An overlay page: the view it marks (null for none) and the contents shown in turn.
 */
public class HighlightPage {

    public final View highlightedView;
    public final List<HighlightPageContent> contents;

    public HighlightPage(View highlightedView, List<HighlightPageContent> contents) {
        this.highlightedView = highlightedView;
        this.contents = contents;
    }

    public View getHighlightedView() {
        return highlightedView;
    }

    public List<HighlightPageContent> getContents() {
        return contents;
    }
}
