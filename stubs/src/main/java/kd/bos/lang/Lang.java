// Stand-in for the host platform's Lang: the languages.
package kd.bos.lang;

public enum Lang {
    zh_CN
}
