/*
 * Command-line entry that runs one license action per call. import decrypts and loads a package
 * file and then prints the valid license ids, info prints each element returned for a CRM and
 * organization, and remove prints whether that binding was removed.
 */
import java.io.File;

import com.draremex.wxcrm.base.encrypt.EncryptInvokeObj;
import com.draremex.wxcrm.base.encrypt.LicenseManager;

/**
 * 示例：以CRM应用的身份调用许可证模块的三个功能
 */
public class LicenseExample
{
	public static void main(String[] args)
	{
		EncryptInvokeObj invokeObj = new EncryptInvokeObj();
		// Any argument count other than three leaves the command empty, so the usage message is
		// printed and the process exits with status 1.
		String command = args.length == 3 ? args[0] : "";
		if ("import".equals(command))
		{
			invokeObj.uzip(new File(args[1]), args[2]);
			System.out.println(LicenseManager.loadValidLicenseIds());
		}
		else if ("info".equals(command))
		{
			for (Object element : invokeObj.getLicsInfo(args[1], args[2]))
			{
				System.out.println(element);
			}
		}
		else if ("remove".equals(command))
		{
			System.out.println(invokeObj.removeLicCrmInfo(args[1], args[2]));
		}
		else
		{
			System.err.println("usage: import <package file> <licUuid> | info <crmId> <orgId> | remove <crmId> <orgId>");
			System.exit(1);
		}
	}
}
