// Stand-in for the JPIC SDK's XML document maker (the host program's SDK, which can't be had here):
// the driver only declares a field of this type and never calls it, so it is empty.
package JPICSDK;

public class JpicXmlDocMaker
{
}
