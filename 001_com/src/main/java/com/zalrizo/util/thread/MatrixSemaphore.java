package com.zalrizo.util.thread;

import java.util.Arrays;

/**
 * It allows to acquire (lock) any rows, but it allows to enter row-locks only if it is allowed by
 * the matrix and if all already entered rows can be entered together with requested row.
 * So in the case, when row can be entered, it returns immediately.
 * 
 */
public class MatrixSemaphore
{
    /**
     * A row may be entered only when no row marked true in its matrix row is currently held.
     */
    protected Object  lockObj_;//sync object
    protected int[]     counters_;//how many time any rows was entered
    protected boolean[][] matrix_;
    
    public MatrixSemaphore( boolean matrix[][] )
    {
        super();
        lockObj_ = new Object();
        // Outer and inner arrays are cloned so later changes to the caller's matrix have no
        // effect.
        matrix_ = matrix.clone();
        for( int row = 0; row < matrix.length; row++ )
        {
            // Every row must have as many cells as there are rows, so counters_ covers each column
            // index.
            if( matrix.length != matrix[row].length )
                throw new IllegalArgumentException( "Matrix should be square" );
            matrix_[row] = matrix[row].clone();
        }
        counters_ = new int[ matrix.length ];
        Arrays.fill( counters_, 0 );
    }
    
    public void acquire( int row )
    {
        boolean tryAgain = true;
        while( tryAgain )
        {
            synchronized( lockObj_ )
            {
                boolean bWait = false;
                boolean[] entryRow = matrix_[ row ];
                for( int i = 0; i < entryRow.length; i++ )
                    if( entryRow[i] && ( counters_[i] > 0 ) )
                    {
                        // One conflicting held row is enough to block; the rest need not be
                        // checked.
                        bWait = true;
                        break;
                    }
                
                if( bWait )
                    try
                    {
                        // Interrupts are swallowed and the loop retries, so acquire only returns
                        // once the row is entered.
                        lockObj_.wait();
                    } catch ( InterruptedException e )
                    {
                        //no op
                    }
                else
                {
                    counters_[ row ]++;
                    tryAgain = false;
                }
            }
        }
    }
    
    public void release( int nRow )
    {
        synchronized(lockObj_)
        {
            if( counters_[ nRow ] == 0 )
                throw new IllegalStateException( "Semaphore is not acquired." );
            
            counters_[ nRow ]--;
            // A full row conflicts with every row, so waiters can only proceed once its count
            // reaches zero; otherwise waiters are woken on every release.
            if( (counters_[ nRow ] == 0) || !isRowFull( nRow ) )
                lockObj_.notifyAll();
        }
    }

    /**
     * @param nRow row index in the matrix
     * @return <code>true</code> if every cell of the row is set
     */
    private boolean isRowFull( int nRow )
    {
        boolean[] row = matrix_[ nRow ];
        for( int i = 0; i < row.length; i++ )
            if( !row[i] )
                return false;
        
        return true;
    }
}
