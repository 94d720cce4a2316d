// Stand-in for the host program built on the JPIC SDK, which can't be had here: it does the host's
// part. It loads the driver, gives it an owner that prints each answer as indented XML, turns caching
// on and asks for each URI on the command line in turn. The portal's address: -DPrineTro.baseUrl
package JPICSDK;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import PrineTro.PerformanceShowDriver;

public class JpicHost implements PrineTroOwnerInterface
{
	/** 답을 기다리는 시간(초) */
	private static final int TIMEOUT_ = 30;
	
	private final Semaphore answered_ = new Semaphore(0);
	
	public void onResponse(String uri, Document doc)
	{
		System.out.println("== " + uri);
		if (doc == null)
			System.out.println("document is null");
		else
		{
			try
			{
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
				transformer.transform(new DOMSource(doc), new StreamResult(System.out));
				System.out.println();
			}
			catch (TransformerException e)
			{
				e.printStackTrace();
			}
		}
		answered_.release();
	}
	
	public static void main(String[] args) throws InterruptedException
	{
		JpicHost host = new JpicHost();
		PrineTroInterface driver = new PerformanceShowDriver();
		driver.setOwner(host);
		driver.setCaching(true);
		
		for (String uri : args)
		{
			// 앞 요청의 작업 스레드가 끝날 때까지 다시 요청한다
			long end = System.currentTimeMillis() + TIMEOUT_ * 1000;
			boolean accepted;
			while (!(accepted = driver.request(uri)) && System.currentTimeMillis() < end)
				Thread.sleep(10);
			
			if (!accepted || !host.answered_.tryAcquire(TIMEOUT_, TimeUnit.SECONDS))
				System.out.println("== " + uri + "\nno answer");
		}
	}
}
