/**
 * DialogScreen calls these. onSelect is the left soft key on a menu and onBack the right.
 * onButton passes 0 for left and 1 for right elsewhere.
 */
public interface MenuListener {
    public void onSelect(String[] options, int selection);
    public void onBack(String[] options);
    public void onButton(int button);
}
