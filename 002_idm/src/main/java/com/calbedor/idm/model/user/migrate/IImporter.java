package com.calbedor.idm.model.user.migrate;

import com.calbedor.idm.data.bo.MigrateJob;
import com.calbedor.idm.data.bo.User;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.util.RequestContext;

import java.util.List;
import java.util.Map;

/**
 * 导入操作接口. <br>
 */
public interface IImporter {
    
    /**
     * @return true if the defined file type is supported by importer<br>
     */
    public boolean supportedFileType(String fileType);
    
    /**
     * @return supported file type
     */
    public String[] getSupportedFileTypes();
    
    /**
     * Initialize importer with job, job operator and source file.<br>
     * 
     * @param job
     *            migrate job<br>
     * @param operator
     *            job operator<br>
     * @param requestCtx
     *            request context<br>
     * @param idsCtx
     *            IDS context<br>
     * @return true if initialized successfully, otherwise, return false<br>
     * @throws IdMException 
     */
    public boolean open(MigrateJob job, User operator, RequestContext requestCtx, IDSContext idsCtx) throws IdMException;
    
    /**
     * Clear importer <br>
     */
    public void close();
    
    /**
     * @return true if there are more element to import.
     */
    public boolean hasNext();
    
    /**
     * @return the user attribute name list of user file.<br>
     */
    public List<String> getHeaders();
    
    /**
     * for example, when you get a user from excel file ,this method will return<br>
     * a map containing properties of user like this : UserName -> demo1 DispName -> 运营台 Email -> <br>
     * 
     * @return map containing properties of current user.<br>
     * @throws IdMException 
     */
    public Map<String, String> getNext() throws IdMException;
        
}
