/*
 * Thin entry point for license handling. It forwards three jobs: unpacking an encrypted license
 * archive, looking up the license for a CRM instance and organization, and removing that binding.
 * Exceptions from the first two are swallowed.
 */
package com.draremex.wxcrm.base.encrypt;

import java.io.File;

/**
 * 加密调用类
 * 
 *
 */
public class EncryptInvokeObj
{
    public void uzip(File licToUnzip, String licUuid)
    {
        try
        {
            LicenseUnpacker.decryptAndUnzip(licToUnzip, null, licUuid);
        } 
        catch (Exception ex)
        {
        }
    }
    
    public Object[] getLicsInfo(String crmId, String orgId)
    {
        try
        {
            LicenseManager licenseManager = new LicenseManager();
            // The array built by resolveLicense is returned as is; an empty array means an
            // exception was caught.
            return licenseManager.resolveLicense(crmId, orgId);
        }
        catch (Exception ex)
        {
        }
        
        return new Object[]{};
    }
    
    public boolean removeLicCrmInfo(String crmId, String orgId)
    {
        return LicenseManager.removeLicense(crmId, orgId);
    }
}
