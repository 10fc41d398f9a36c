import javax.vecmath.Tuple2d;

//  Stratified Sampling using 'N-Rooks'

public class NRooksRays
{
    private int             m_nSamples;
    private int             m_nNRooks[];

    // construct
    public NRooksRays(int n)
    {
        m_nSamples = n;
        // n must be positive, because with 0 the modulo in GetNormalizedNRooks throws.
        m_nNRooks = new int[m_nSamples];
        Shuffle();
    }

    public void Shuffle()
    {
        int bFound = 0;

        // Find 'nSamples' distinct random numbers between 0 and 'nSamples-1'...
        for (int i = 0; i < m_nSamples; i++)
        {
            // Find random number from 0 to 'nSamples-1' that hasn't already been picked...
            do
            {
                bFound = 0;
                // Pick random number...
                int x = (int) (Math.random() * (m_nSamples - 1) + 0.5);

                // Check if it has been previously picked...
                for (int j = 0; j < i; j++)
                {
                    if (m_nNRooks[j] == x)
                        bFound = 1;
                }

                // If the number hasn't previously been picked then store it...
                if (bFound != 1)
                    m_nNRooks[i] = x;
            } while (bFound == 1);
        }

        // Post-processing (shuffle the numbers)

        int e, temp;
        for (e = 0; e < m_nSamples; e++)
        {
            // Swapping keeps the array a permutation.
            int r = (int) (Math.random() * (m_nSamples - 1) + 0.5);
            temp = m_nNRooks[e];
            m_nNRooks[e] = m_nNRooks[r];
            m_nNRooks[r] = temp;
        }
    }

    public void GetNormalizedNRooks(int iterations, Tuple2d r)
    {
        int x, y;

        // Each column is paired with a distinct row, so the samples share no row or column. For
        // n=4 and iterations 5, x=1 and r.x falls in [0.25,0.5).
        x = Math.abs(iterations) % m_nSamples;
        y = x;

        r.x = (double) (x) / m_nSamples + Math.random() / m_nSamples;
        r.y = (double) (m_nNRooks[y]) / m_nSamples + Math.random() / m_nSamples;
    }
}
