package teltetix;

import java.util.EventObject;

/**
  Fired at the beginning of the body and once for each header line.
The MimeHeader event is fired once at the start of each MIME part to signal the input of
headers. It also fires for each header read. The <i>field</i> parameter contains the name
of the header while <i>value</i> contains its value.
<i>partIndex</i> parameter specifies the index of the active MIME part.

<p><b>partIndex</b></p>
<table><tr><td width="12.5%"></td><td width="80%">
This event is fired once for each header in each MIME part. PartIndex specifies the
index of the active MIME part being processed.
</td></tr></table>

<p><b>field</b></p>
<table><tr><td width="12.5%"></td><td width="80%">
The name of this header line.
</td></tr></table>

<p><b>value</b></p>
<table><tr><td width="12.5%"></td><td width="80%">
The value of this header line.
</td></tr></table>

**/
public class MimeHeaderEvent extends EventObject {

  /**
   * partIndex tells which MIME part the header belongs to. value is raw bytes rather than a
   * String, so the handler chooses the decoding.
   */
  public int partIndex;
  public String field;
  public byte[] value;

  /**
   * All three fields stay null or zero until the firing code sets them.
   */
  public MimeHeaderEvent(Object source) {
    super(source);
    partIndex = 0;
    field = null;
    value = null;
  }
}
