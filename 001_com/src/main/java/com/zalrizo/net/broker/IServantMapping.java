package com.zalrizo.net.broker;

import java.util.Map;

/**
 * средства преобразования локального дерева сервантов в множество отображений имен в сервантах
 */
public interface IServantMapping
{
    /**
     * Settles which servant keeps a name when several claim it.
     */
    interface IDuplicationPolicy
    {
        /**
         * решить проблему дублирования имен
         * 
         * @param name разрешаемое имя
         * @param old ранее загруженный сервант
         * @param newServant сервант с текущим именем
         * @return сервант, который будет связан с именем, или null для удаления имени
         */
        IServant resolve(String name, IServant old, IServant newServant);
    }
    
    /**
     * набить указанное отображение всеми доступными сервантами по их именам
     * 
     * @param dupPol policy when different servants match single name, e.g. {@link DuplicationPolicies#DEFAULT}
     * @param mapToFill map to be filled
     * @return filled by servants mapToFill
     */
    <M extends Map<String, IServant>> M fillMapWithServants(IDuplicationPolicy dupPol, M mapToFill);
}
