/*
 * Puts a step-by-step walkthrough over the activity. showOverlay must run first, because it
 * inflates overlay_highlight into the content root and creates overlayView, which the other
 * methods use. pageIndex and contentIndex form a shared cursor. showNext advances contentIndex,
 * rolls over to the next page when a page's contents run out, and removes the overlay once
 * pageIndex passes the last page. showCurrent fills in the title, text and button label from the
 * current content and sets the marker over the page's view.
 */
package dk.velberel.commonmodules.logincomponent;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import dk.velberel.commonmodules.logincomponent.models.overlay.HighlightPage;
import dk.velberel.commonmodules.logincomponent.models.overlay.HighlightPageContent;

import java.util.List;

/**
 * Shows the contents of each page in turn over the activity, marking the page's view when it has
 * one. Each button press moves on, and the overlay closes after the last content of the last page.
 */
public class OverlayController {

    public final Activity activity;
    public final List<HighlightPage> pages;
    public View overlayView;
    public int pageIndex;
    public int contentIndex;

    public OverlayController(Activity activity, List<HighlightPage> pages) {
        this.activity = activity;
        this.pages = pages;
    }

    public void showOverlay() {
        ViewGroup contentRoot = activity.findViewById(android.R.id.content);
        // With attachToRoot set to false, the view gets layout params from the content root but is
        // added only on the next line.
        overlayView = LayoutInflater.from(activity).inflate(R.layout.overlay_highlight, contentRoot, false);
        contentRoot.addView(overlayView);

        overlayView.findViewById(R.id.overlay_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext();
            }
        });

        // The cursor starts at the first content of the first page, so both the page list and that
        // page's contents must be non-empty, since showCurrent reads index 0 of each.
        pageIndex = 0;
        contentIndex = 0;
        showCurrent();
    }

    private void showNext() {
        contentIndex++;
        // Example: with pages of 2 and 1 contents, the cursor goes (0,0) to (0,1) to (1,0), and
        // the next press sets pageIndex to 2, which removes the overlay.
        if (contentIndex >= pages.get(pageIndex).getContents().size()) {
            pageIndex++;
            contentIndex = 0;
        }

        if (pageIndex >= pages.size()) {
            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
        } else {
            showCurrent();
        }
    }

    private void showCurrent() {
        HighlightPage page = pages.get(pageIndex);
        HighlightPageContent content = page.getContents().get(contentIndex);

        TextView title = overlayView.findViewById(R.id.overlay_title);
        title.setText(content.getTextTitle());
        // A null title hides the title view rather than leaving an empty line.
        title.setVisibility(content.getTextTitle() == null ? View.GONE : View.VISIBLE);
        ((TextView) overlayView.findViewById(R.id.overlay_text)).setText(content.getText());
        ((Button) overlayView.findViewById(R.id.overlay_button)).setText(content.getTextButton());

        View marker = overlayView.findViewById(R.id.overlay_marker);
        View highlighted = page.getHighlightedView();
        if (highlighted == null) {
            marker.setVisibility(View.GONE);
            return;
        }

        // The overlay fills the content root, so the marker is placed at the view's offset from it.
        int[] viewLocation = new int[2];
        int[] rootLocation = new int[2];
        highlighted.getLocationInWindow(viewLocation);
        ((View) overlayView.getParent()).getLocationInWindow(rootLocation);

        // The marker takes the highlighted view's current size, which is 0 by 0 if that view has
        // not been laid out yet.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(highlighted.getWidth(), highlighted.getHeight());
        // Example: a view at window y 300 inside a content root at window y 75 gets a topMargin of
        // 225.
        params.leftMargin = viewLocation[0] - rootLocation[0];
        params.topMargin = viewLocation[1] - rootLocation[1];
        marker.setLayoutParams(params);
        marker.setVisibility(View.VISIBLE);
    }
}
