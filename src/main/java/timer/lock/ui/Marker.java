package timer.lock.ui;

public interface Marker {
}
