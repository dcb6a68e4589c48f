package com.zalrizo.net.broker;

import java.util.Collection;

/**
 * Receives notices about registry changes, with the versions before and after.
 */
public interface IRegistryChangeListener 
{
    /**
     * One name change; the old servant is null for an addition and the new servant is null for a
     * removal.
     */
    interface IUpdate
    {
        String getName();
        IServant getOldServant();
        IServant getNewServant();
    }
    
    /**
     * информирование об изменении состояния реестра (добавление или удаление пар
     * имя -- сервант).
     * 
     * @param reg реестр
     * @param oldModCount старое значение счетчика изменений, являющегося и версией реестра
     * @param newModCount актуальное значение счетчика изменений, являющегося и версией реестра
     * @param deltas множество изменений, приведших к данному событию
     */
    void bindingChanged(Registry reg, long oldModCount, long newModCount, Collection<? extends IUpdate> deltas);

}
