/*
 * Carries a single name value, set by the constructor and read through getName.
 */
package com.syrodor.cloud.user;

public class ChangeUserParam
{
    private String name;

    public ChangeUserParam(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
