/*
 * Value holder pairing a name and a description with a worker class; all three are set once in the
 * constructor and are only read back through getters.
 */
package com.calbedor.idm.model.user.migrate;

public class WorkerDefinition {
    private String name;
    private String description;
    private Class workerClass;
    
    public WorkerDefinition(String name, String description, Class workerClass) {
        this.name = name;
        this.description = description;
        this.workerClass = workerClass;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
    public Class getWorkerClass() {
        return workerClass;
    }
}
