package dk.velberel.commonmodules.logincomponent.models.overlay;

/**
 * One step of an overlay page: an optional title, the text and the label of the button that moves
 * on.
 */
public class HighlightPageContent {

    public String textTitle;
    public String text;
    public String textButton;

    public HighlightPageContent(String text, String textButton) {
        this.text = text;
        this.textButton = textButton;
    }

    public String getTextTitle() {
        return textTitle;
    }

    public String getText() {
        return text;
    }

    public String getTextButton() {
        return textButton;
    }

    public void setTextTitle(String textTitle) {
        this.textTitle = textTitle;
    }

    public void setTextButton(String textButton) {
        this.textButton = textButton;
    }
}
