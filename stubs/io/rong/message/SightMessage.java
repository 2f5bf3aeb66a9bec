// Stand-in for the IM SDK's short-video message: only its type is used here.
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:SightMsg")
public class SightMessage extends MessageContent {
}
