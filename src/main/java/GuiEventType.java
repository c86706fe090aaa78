/**
 * Declares four named event kinds, change, aborted, complete and detect, with no behaviour.
 */
public enum GuiEventType {
    GUI_EVENT_CHANGE,
    GUI_EVENT_ABORTED,
    GUI_EVENT_COMPLETE,
    GUI_EVENT_DETECT;
}
