/*
 * Decodes bytes to chars one-to-one, each char taking the byte's unsigned value from 0 to 255, so
 * every input is valid and both ratios given to the superclass are 1. decodeLoop copies between
 * arrays directly when both buffers are array-backed and otherwise uses a get/put loop.
 */
package j$.sun.nio.cs;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

public final class a extends CharsetDecoder {

    public a(c cs) {
        super(cs, 1.0f, 1.0f);
    }

    @Override
    public final CoderResult decodeLoop(ByteBuffer src, CharBuffer dst) {
        if (src.hasArray() && dst.hasArray()) {
            byte[] sa = src.array();
            int sp = src.arrayOffset() + src.position();
            int sl = src.arrayOffset() + src.limit();
            // Clamping keeps sl - sp from going negative.
            sp = (sp <= sl ? sp : sl);
            char[] da = dst.array();
            int dp = dst.arrayOffset() + dst.position();
            int dl = dst.arrayOffset() + dst.limit();
            dp = (dp <= dl ? dp : dl);
            // The copy ends after the smaller of remaining input and remaining output: 10 bytes
            // into room for 4 chars copies 4.
            int sl2 = sp + (sl - sp < dl - dp ? sl - sp : dl - dp);

            try {
                while (sp < sl2) {
                    byte inputByte = sa[sp];
                    da[dp] = (char) (inputByte & 0xff);
                    sp++;
                    dp++;
                }
                // OVERFLOW only when input is left that did not fit: in the 10-into-4 case, 6
                // bytes remain.
                return (sl - sp > dl - dp ?
                        CoderResult.OVERFLOW : CoderResult.UNDERFLOW);
            } finally {
                // Runs even on an exception, so both positions reflect exactly the bytes consumed
                // and chars written, converted back from array indexes.
                src.position(sp - src.arrayOffset());
                dst.position(dp - dst.arrayOffset());
            }
        }

        // mark advances only after a char is written, so on overflow the finally block puts back
        // the byte just read for the next call.
        int mark = src.position();
        try {
            while (src.hasRemaining()) {
                byte b = src.get();
                if (dst.hasRemaining())
                    dst.put((char)(b & 0xff));
                else {
                    return CoderResult.OVERFLOW;
                }
                mark++;
            }
            return CoderResult.UNDERFLOW;
        } finally {
            src.position(mark);
        }
    }
}
