package com.zalrizo.util.comstock;

// It's just a marker interface
public interface IMessage
{
}
