package app.ads;

import java.util.List;

/**
 * Supplies ad targeting as one list of keys and values in turn: key, value, key, value...
 */
public interface TargetingSource {
    List<String> getTargetingData();
}
