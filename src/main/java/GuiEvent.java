/**
 * Receives events from the comm and network code for the GUI.
 */
public interface GuiEvent {
    public void event(GuiEventType event, String source, boolean set);
}
