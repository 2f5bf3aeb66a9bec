// Stand-in for the IM SDK's short-video message template: the stand-in page shows messages as text.
package io.rong.imkit.widget.provider;

public class SightMessageItemProvider {
}
